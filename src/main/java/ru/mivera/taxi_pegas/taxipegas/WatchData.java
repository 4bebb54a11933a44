/*
 * Pairs an email string with a Context so both travel as one object.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.content.Context;

class WatchData{

    String email;
    Context ctx;

}
