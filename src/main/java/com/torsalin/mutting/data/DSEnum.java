package com.torsalin.mutting.data;

/**
 * DataStore uses each constant's name, via toString(), as its SharedPreferences key. Renaming a
 * constant orphans the value stored under the old name, while reordering constants changes
 * nothing. Read each key with the same typed getter used to save it.
 */
public enum DSEnum {
    /* Facebook */
    FacebookToken,
    FacebookExpires,

    /* Usuario */
    U_token,
    U_phone,
    U_password,
    U_imagen_serv,
    U_sync,

    /* Servicio Bluetooth */
    BT_service_activo,

    /* Beacon */
    beacon_activado,

    /* Notificación */
    LastAlertInMillis,

    /* Carga inicial de la App */
    FirstExecution,

    /* Versión App */
    AppVersion,

    /* Creación del icono */
    CreateIcon,

    /* Tamaño Pantalla */
    ScreenWidth,
    ScreenHeight,

    /* Para saber cuál fue la última actualización exitosa de los datos maestros */
    fechaUltCompDatosMaestros,

    /* Para saber cuál fue la última actualización exitosa del registro de la notificación */
    fechaUltCompRegistroNotif,
    timeUltCompEstados,
    mutting_activado,

    /* Sincronizar con alerta SMS */
    sms_alerta_activada,

    /* Sincronización con el estado del usuario */
    sync_mi_estado,

    N_id,
    N_deviceId,

    /* Tutoriales */
    tutorial_visto,
    video_tutorial_visto,
    permisos_aceptados,
    configuracion_estado,

    /* Tiempo del último proceso asíncrono de lee estado del usuario */
    time_api_activity_recognition,

    /* Tiempo del último aviso del copiloto */
    time_aviso_copiloto
}
