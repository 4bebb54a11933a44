/*
 * Pairs a Socket with a Context so both travel as one object.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.content.Context;

import java.net.Socket;

class SocketData{

    Socket sock;
    Context ctx;

}
