/*
 * A ViewPager shows the fixed slides list through an inline PagerAdapter that inflates one slide
 * view per position. The first page and every page change go through mostrarPagina, which sets the
 * background from colores and the button's label. The button moves forward one page, or on the
 * last page saves tutorial_visto, which SplashActivity reads to skip the tutorial next time, and
 * opens PermisosActivity.
 */
package com.torsalin.mutting.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsalin.mutting.R;
import com.torsalin.mutting.data.DSEnum;
import com.torsalin.mutting.data.DataStore;
import com.torsalin.mutting.tutorial.TutorialSlideColorsArray;
import com.torsalin.mutting.tutorial.TutorialSlidePage;

import java.util.Arrays;
import java.util.List;

/**
 * Tutorial slides. The background takes each slide's colour, and the last slide's button marks
 * the tutorial as seen and goes on to the terms and permissions.
 */
public class TutorialActivity extends Activity {

    /**
     * List order is page order; getCount, the button's last-page test and the colores index all
     * depend on it.
     */
    private final List<TutorialSlidePage> slides = Arrays.asList(
            new TutorialSlidePage(R.string.tutorial_titulo_1, R.string.tutorial_texto_1, R.drawable.conduciendo, R.color.tutorial_1),
            new TutorialSlidePage(R.string.tutorial_titulo_2, R.string.tutorial_texto_2, R.drawable.disponible, R.color.tutorial_2),
            new TutorialSlidePage(R.string.tutorial_titulo_3, R.string.tutorial_texto_3, R.drawable.conductor, R.color.tutorial_3));

    private ViewPager vpTutorial;
    private Button bTutorialSiguiente;
    private RelativeLayout rlTutorial;
    private Integer[] colores;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);

        rlTutorial = (RelativeLayout) findViewById(R.id.rlTutorial);
        vpTutorial = (ViewPager) findViewById(R.id.vpTutorial);
        bTutorialSiguiente = (Button) findViewById(R.id.bTutorialSiguiente);
        // colores is indexed by page position in mostrarPagina, so it needs an entry for every
        // slide.
        colores = TutorialSlideColorsArray.getPageBackgroundColors(this, slides);

        vpTutorial.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return slides.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the inflated view itself as the page key, so an identity
                // test is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TutorialSlidePage slide = slides.get(position);
                View v = LayoutInflater.from(TutorialActivity.this).inflate(R.layout.tutorial_slide, container, false);
                ((TextView) v.findViewById(R.id.tvSlideTitle)).setText(slide.getTitle());
                ((TextView) v.findViewById(R.id.tvSlideText)).setText(slide.getText());
                ((ImageView) v.findViewById(R.id.ivSlide)).setImageResource(slide.getImage());
                // The adapter must add the page to the container itself; destroyItem removes the
                // same view when the pager drops the page.
                container.addView(v);
                return v;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        vpTutorial.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mostrarPagina(position);
            }
        });

        bTutorialSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three slides, pages 0 and 1 advance and page 2 finishes; setCurrentItem
                // fires onPageSelected, which updates the colour and label.
                int actual = vpTutorial.getCurrentItem();
                if (actual < slides.size() - 1) {
                    vpTutorial.setCurrentItem(actual + 1);
                } else {
                    DataStore.saveData(DSEnum.tutorial_visto, true, TutorialActivity.this);
                    startActivity(new Intent(TutorialActivity.this, PermisosActivity.class));
                    finish();
                }
            }
        });
        // onPageSelected is not fired for the page shown at start, so the first page's colour and
        // label are set here.
        mostrarPagina(0);
    }

    private void mostrarPagina(int position) {
        rlTutorial.setBackgroundColor(colores[position]);
        // The last page's button reads as the start label, every other page's as next.
        bTutorialSiguiente.setText(position == slides.size() - 1 ? R.string.tutorial_empezar : R.string.tutorial_siguiente);
    }
}
