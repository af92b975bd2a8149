package com.torsalin.mutting.data;

import com.google.gson.annotations.Expose;

public class Dato {

    /**
     * All fields are boxed, so any key absent from the JSON leaves its field null. Unboxing such a
     * getter result into int or double then throws NullPointerException.
     */
    @Expose
    private Integer id;
    @Expose
    private Integer iddispositivo;
    @Expose
    private String estado;
    @Expose
    private Integer vehicle;
    @Expose
    private Integer foot;
    @Expose
    private Integer bicycle;
    @Expose
    private Integer running;
    @Expose
    private Integer still;
    @Expose
    private Integer unknown;
    @Expose
    private Integer walking;
    @Expose
    private Integer tilting;
    @Expose
    private Double latitud;
    @Expose
    private Double longitud;
    @Expose
    private Integer idservidor;
    /**
     * Kept as the raw JSON string, and nothing in this class parses or checks its format.
     */
    @Expose
    private String created_at;

    /**
     * Exposed like the other fields, so it is serialized along with them.
     */
    @Expose
    private Integer sync;


    /**
     * @return The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return The iddispositivo
     */
    public Integer getIddispositivo() {
        return iddispositivo;
    }

    /**
     * @param iddispositivo The iddispositivo
     */
    public void setIddispositivo(Integer iddispositivo) {
        this.iddispositivo = iddispositivo;
    }

    /**
     * @return The estado
     */
    public String getEstado() {
        return estado;
    }

    /**
     * @param estado The estado
     */
    public void setEstado(String estado) {
        this.estado = estado;
    }

    /**
     * @return The vehicle
     */
    public Integer getVehicle() {
        return vehicle;
    }

    /**
     * @param vehicle The vehicle
     */
    public void setVehicle(Integer vehicle) {
        this.vehicle = vehicle;
    }

    /**
     * @return The foot
     */
    public Integer getFoot() {
        return foot;
    }

    /**
     * @param foot The foot
     */
    public void setFoot(Integer foot) {
        this.foot = foot;
    }

    /**
     * @return The bicycle
     */
    public Integer getBicycle() {
        return bicycle;
    }

    /**
     * @param bicycle The bicycle
     */
    public void setBicycle(Integer bicycle) {
        this.bicycle = bicycle;
    }

    /**
     * @return The running
     */
    public Integer getRunning() {
        return running;
    }

    /**
     * @param running The running
     */
    public void setRunning(Integer running) {
        this.running = running;
    }

    /**
     * @return The still
     */
    public Integer getStill() {
        return still;
    }

    /**
     * @param still The still
     */
    public void setStill(Integer still) {
        this.still = still;
    }

    /**
     * @return The unknown
     */
    public Integer getUnknown() {
        return unknown;
    }

    /**
     * @param unknown The unknown
     */
    public void setUnknown(Integer unknown) {
        this.unknown = unknown;
    }

    /**
     * @return The walking
     */
    public Integer getWalking() {
        return walking;
    }

    /**
     * @param walking The walking
     */
    public void setWalking(Integer walking) {
        this.walking = walking;
    }

    /**
     * @return The tilting
     */
    public Integer getTilting() {
        return tilting;
    }

    /**
     * @param tilting The tilting
     */
    public void setTilting(Integer tilting) {
        this.tilting = tilting;
    }

    /**
     * @return The latitud
     */
    public Double getLatitud() {
        return latitud;
    }

    /**
     * @param latitud The latitud
     */
    public void setLatitud(Double latitud) {
        this.latitud = latitud;
    }

    /**
     * @return The longitud
     */
    public Double getLongitud() {
        return longitud;
    }

    /**
     * @param longitud The longitud
     */
    public void setLongitud(Double longitud) {
        this.longitud = longitud;
    }

    /**
     * @return The idservidor
     */
    public Integer getIdservidor() {
        return idservidor;
    }

    /**
     * @param idservidor The idservidor
     */
    public void setIdservidor(Integer idservidor) {
        this.idservidor = idservidor;
    }

    /**
     *
     * @return
     *     Fecha en la que se crea
     */
    public String getCreated_at() {
        return created_at;
    }

    /**
     *
     * @param created_at
     *     Fecha en la que se crea
     */
    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    /**
     *
     * @return
     *     Estado de sincronización
     */
    public Integer getSync() {
        return sync;
    }

    /**
     *
     * @param sync
     *     Estado de sincronización
     */
    public void setSync(Integer sync) {
        this.sync = sync;
    }


}
