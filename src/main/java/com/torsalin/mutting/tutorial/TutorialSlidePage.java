package com.torsalin.mutting.tutorial;

/**
 * One slide of the tutorial: title and text strings, an image and its background colour, all as
 * resource ids.
 */
public class TutorialSlidePage {

    private int title;
    private int text;
    private int image;
    private int backgroundColor;

    public TutorialSlidePage(int title, int text, int image, int backgroundColor) {
        this.title = title;
        this.text = text;
        this.image = image;
        this.backgroundColor = backgroundColor;
    }

    public int getTitle() {
        return title;
    }

    public int getText() {
        return text;
    }

    public int getImage() {
        return image;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
