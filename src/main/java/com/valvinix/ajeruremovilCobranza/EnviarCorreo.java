/*
 * Builds an SMTP mail session from resource values and sends one HTML message on a background
 * thread as an AsyncTask. The constructor only stores the context, recipients, subject and body,
 * and doInBackground does all the work. Authentication is turned on, with an Authenticator that
 * hands back the account and key read from resources, only when the account resource is not empty.
 * Any failure while building or sending the message is logged and swallowed, so the caller gets no
 * result either way.
 */
package com.valvinix.ajeruremovilCobranza;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one HTML message to the comma-separated recipients over SMTP. The server, port, account,
 * password and sender are in res/values/correo.xml; the account logs in only when it is not empty.
 */
public class EnviarCorreo extends AsyncTask<Void, Void, Void> {

    /**
     * Used only to read resources, and it is read from the background thread.
     */
    Context context;
    String destinatarios, asunto, cuerpo;

    public EnviarCorreo(Context context, String destinatarios, String asunto, String cuerpo) {
        this.context = context;
        this.destinatarios = destinatarios;
        this.asunto = asunto;
        this.cuerpo = cuerpo;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Resources res = context.getResources();
        final String cuenta = res.getString(R.string.correo_cuenta);
        final String clave = res.getString(R.string.correo_clave);

        Properties props = new Properties();
        props.put("mail.smtp.host", res.getString(R.string.correo_servidor));
        props.put("mail.smtp.port", String.valueOf(res.getInteger(R.integer.correo_puerto)));

        Session session;
        // An empty account gives a session without mail.smtp.auth, so nothing logs in.
        if (cuenta.isEmpty()) {
            session = Session.getInstance(props);
        } else {
            props.put("mail.smtp.auth", "true");
            session = Session.getInstance(props, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(cuenta, clave);
                }
            });
        }

        try {
            MimeMessage mensaje = new MimeMessage(session);
            mensaje.setFrom(new InternetAddress(res.getString(R.string.correo_remitente)));
            // InternetAddress.parse splits the comma-separated list. A malformed address throws
            // and ends in the catch below, so nothing is sent.
            mensaje.setRecipients(Message.RecipientType.TO, InternetAddress.parse(destinatarios));
            mensaje.setSubject(asunto, "UTF-8");
            mensaje.setContent(cuerpo, "text/html; charset=utf-8");
            Transport.send(mensaje);
        } catch (Exception e) {
            Log.e("EnviarCorreo: ", "NO SE PUDO ENVIAR EL CORREO: " + e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        Log.e("EnviarCorreo: ", "tarea terminada");
    }
}
