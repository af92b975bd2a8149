/*
 * Plain data holder with no logic; every field is a wrapper type or a String, so an unknown value
 * stays null rather than 0. Utils.getContactFromAgenda2 fills it from the agenda, and
 * Utils.getCallLog tests getId for null to tell a stored contact from a new, empty Usuario.
 */
package com.torsalin.mutting.data;

import java.io.Serializable;

/**
 * A contact of the usuario table. Serializable, so that it can travel in an Intent.
 */
public class Usuario implements Serializable {

    /**
     * Agenda contact id, from Data.CONTACT_ID in getContactFromAgenda2, which writes the same
     * value into id.
     */
    private Integer idagenda;
    /**
     * Null on a Usuario made with the no-arg constructor; getCallLog relies on that to detect a
     * number with no stored contact.
     */
    private Integer id;
    private String nombre;
    /**
     * Number from Utils.getEstadoFromString: 1 disponible, 2 conduciendo, 3 desconocido, 0 for
     * anything else.
     */
    private Integer estado;
    /**
     * Numbers in Utils.checkNumber form joined with ";", one per agenda number, for example
     * "600111222;911222333" for two numbers.
     */
    private String telefono;
    private String email;
    /**
     * Taken as an int from the agenda's STARRED column.
     */
    private Integer favorito;
    /**
     * Photo thumbnail URI as a string; null when the agenda has none.
     */
    private String imagen;
    private Integer color;
    private Integer num_llamadas;
    private Integer idservidor;
    private Integer sync;
    /**
     * Same numbers as telefono, as the agenda wrote them, joined with ";" in the same order; a
     * number checkNumber rejects is left out of both.
     */
    private String telefono2;
    private String detail;

    /**
     * Leaves every field null, which getCallLog uses as the "no contact" value.
     */
    public Usuario() {
    }

    public Usuario(Integer idagenda, Integer id, String nombre, Integer estado, String telefono, String email, Integer favorito, String imagen, Integer color, Integer num_llamadas, Integer idservidor, Integer sync, String telefono2, String detail) {
        this.idagenda = idagenda;
        this.id = id;
        this.nombre = nombre;
        this.estado = estado;
        this.telefono = telefono;
        this.email = email;
        this.favorito = favorito;
        this.imagen = imagen;
        this.color = color;
        this.num_llamadas = num_llamadas;
        this.idservidor = idservidor;
        this.sync = sync;
        this.telefono2 = telefono2;
        this.detail = detail;
    }

    public Integer getIdagenda() {
        return idagenda;
    }

    public void setIdagenda(Integer idagenda) {
        this.idagenda = idagenda;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Integer getEstado() {
        return estado;
    }

    public void setEstado(Integer estado) {
        this.estado = estado;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getFavorito() {
        return favorito;
    }

    public void setFavorito(Integer favorito) {
        this.favorito = favorito;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public Integer getColor() {
        return color;
    }

    public void setColor(Integer color) {
        this.color = color;
    }

    public Integer getNum_llamadas() {
        return num_llamadas;
    }

    public void setNum_llamadas(Integer num_llamadas) {
        this.num_llamadas = num_llamadas;
    }

    public Integer getIdservidor() {
        return idservidor;
    }

    public void setIdservidor(Integer idservidor) {
        this.idservidor = idservidor;
    }

    public Integer getSync() {
        return sync;
    }

    public void setSync(Integer sync) {
        this.sync = sync;
    }

    public String getTelefono2() {
        return telefono2;
    }

    public void setTelefono2(String telefono2) {
        this.telefono2 = telefono2;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
