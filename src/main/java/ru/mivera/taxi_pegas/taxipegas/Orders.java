/*
 * Polls a server for the driver's order list and shows it, and also shows the queue at the chosen
 * pickup point. onResume schedules MyTimerTask, which runs on the UI thread. When a position is
 * saved and a GPS fix exists, each tick sends the location and then starts two requests: SendPost
 * for the order table and SendPostGetOcher for the point queue. Replies are text tables whose rows
 * are split on "[rw]" and columns on "[cl]". The booltimer flag, shared with SendPost, blocks a
 * new tick until the order reply is handled. Chosen point, filter, last table and part-timer flag
 * persist in the "mysettings" preferences.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that holds the shown list, the sound pools and the timer. Nested tasks reach its fields
 * directly, so their callbacks must run while it is alive.
 */
public class Orders extends AppCompatActivity {
	MyBaseFunc BF;
	ListView lvMain;
	ZakazAdapter MyzakazAdapter;
	DBHelper dbHelper;
	Context context;
	Button butZap;
	/**
	 * Keys into the "mysettings" preferences. ListZak holds the last raw order table, used to spot
	 * new orders. Listfilt holds the filter button text.
	 */
	static String APP_PREFERENCES_ListZak = "ListZak";
	static String APP_PREFERENCES_Listfilt = "Listfilt";

	static String APP_PREFERENCES_ButZak = "ButZak";
	/**
	 * PrinZak and OtklZak are read as "#"-separated order keys (column 0). An order listed in
	 * either is never handed to MyZakazActivity again.
	 */
	static String APP_PREFERENCES_PrinZak = "PrinZak";
	static String APP_PREFERENCES_OtklZak = "OtklZak";
	static String APP_PREFERENCES_VzjalZak = "VzjalZak";
	static String APP_PREFERENCES_ocher = "ocher";
	/**
	 * Holds the chosen point's label, exactly as in mChooseCats, so getIndToch can map it back to
	 * an index.
	 */
	static String APP_PREFERENCES_toch = "toch";
	static String APP_PREFERENCES_NaMeste = "NaMeste";
	static String APP_PREFERENCES_NaMeste_KMNazh = "NaMesteKMNazh";
	/**
	 * Boolean written by SendPostGetOcher and read by the point dialog to allow point 0.
	 */
	static String APP_PREFERENCES_PodrabPoz = "PodrabPoz";
	private SharedPreferences mSettings;

	/**
	 * Loaded from "Poz0" and "Poz0_pass" in onCreate. While poz is empty, every tick only shows
	 * the sign-in toast.
	 */
	String poz=new String(), poz_pass= new String();

	/**
	 * Built with 20 as its second argument. Its CountSchet is called whenever a request returns
	 * null, and checkPermission on each resume.
	 */
	MyBaseFunc myBaseFunc;
	/**
	 * One SoundPool per alert sound, each with its sample id from load in onCreate. The new-order
	 * thread plays them, and onDestroy releases them.
	 */
	SoundPool spAsyka;
	SoundPool spFanf;
	SoundPool spFanf2;
	SoundPool spPism;
	int soundIdAsyka;
	int soundIdFanf;
	int soundIdFanf2;
	int soundIdPism;

	/**
	 * Id passed to showDialog by the point button and matched in onCreateDialog.
	 */
	private final int ID_Dial= 0;
	static final int ID_DialOtkPoz= 1;
	static final String[] mOtkNum = new String[7];
	Button tvocher;
	boolean PodrabPoz = false;

	/**
	 * The same list object the adapter was built with. SendPost clears and refills it on every
	 * reply, then notifies the adapter.
	 */
	ArrayList<Zakaz> myzakazy = new ArrayList<Zakaz>();
	TimerTask mTimerTask;
	Timer timer;
	AlertDialog.Builder adtoch;
	AlertDialog.Builder ad;

	/**
	 * Labels for the point dialog, parallel to mChooseCats, with free-driver counts appended once
	 * a queue reply arrives.
	 */
	final String[] mCatSNum = new String[11];
	/**
	 * The array index is the point number; the server's point column is compared against
	 * String.valueOf(index).
	 */
	final String[] mChooseCats = {"[0]Для подработчиков",
			"[1]Енисейская", "[2]Южная", "[3]Яковлева",
			"[4]Д.-Ключевская", "[5]Каштак", "[6]Иркутский", "[7]Л.Толстого", "[8]Бактин", "[9]Ижевская",
			"[10]Степановка"};
	static final String[] mChooseOtk = {"Не поеду"};
	/**
	 * Free positions per point, one slot per entry of mChooseCats, recomputed on each queue reply.
	 */
	final int[] mChooseNumber = {0,0,0,0,0,0,0,0,0,0,0};
	final static int[] mChooseOtkNum = {9};
	/**
	 * Set at the start of a poll and cleared by SendPost when its reply is handled, or right away
	 * when there is no GPS fix. Ticks that find it set do nothing.
	 */
	Boolean booltimer=false;
	ArrayAdapter adapter1;


	/**
	 * TimerTask run by timer on a background thread; all its work is moved to the UI thread.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			// the poll runs on the UI thread, where its toasts show and its requests start
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// _pass1 is sent as is, and is also concatenated after the PassVod resource to
					// form the md5 value sent as pass. onCreateDialog builds the same pair.
					String _pass1="111";

					if (booltimer) return;
					booltimer = true;
					String _pass = MyService.md5(getString(R.string.PassVod) + _pass1);
					if (poz.equals("")) {
						Toast.makeText(Orders.this, "Необходимо авторизоваться!", Toast.LENGTH_SHORT).show();
					} else {
						boolean isGPSReady = false;
						try {
							if (ContextCompat.checkSelfPermission(Orders.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
								// Constant sent as the last field of the location record.
								String strcoord = "1";

								LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
								if (lm != null) {
									// Only the GPS provider's cached fix is used. A null result
									// means no request is sent on this tick.
									Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
									if (location != null) {
										// The location record is colon-separated: 1, poz,
										// poz_pass, latitude, longitude, strcoord.
										new SendPostGen().execute(getString(R.string.mysiteurl), "pass=" + _pass + "&pass1=" + _pass1 + "&kod1=1:" + poz+ ":" + poz_pass+ ":" + location.getLatitude() + ":" + location.getLongitude() + ":" + strcoord + "&smb=Отправить");
										isGPSReady = true;
									}
								}
							}
						} catch (Exception e) {
						}
						// Also false when the permission is missing or the lookup threw, since the
						// catch above swallows every exception.
						if (!isGPSReady) {
							Toast.makeText(Orders.this, "Идёт поиск спутников GPS", Toast.LENGTH_SHORT).show();
							// Без запроса флаг не сбросится, поэтому разрешаем следующий опрос
							booltimer = false;
						} else {
							BF.getkod("1", "3", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0","");
							// The order request, kod=3. Its onPostExecute is what clears booltimer
							// again.
							new SendPost().execute(getString(R.string.mysiteurl), "pass=" + _pass + "&pass1=" + _pass1 + "&kod=3:" + poz+ ":" + poz_pass+ "&smb=Отправить");

							// Очередь захода
							BF.getkod("1", "8", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0","");
							// The queue request, kod=8. Its handler never touches booltimer.
							new SendPostGetOcher().execute(getString(R.string.mysiteurl), "pass=" + _pass + "&pass1=" + _pass1 + "&kod=8:" + poz+ ":" + poz_pass+ "&smb=Отправить");
							}
					}
				}
			});
		}
	}


	/**
	 * Parses the queue reply. The table needs at least four rows, each with its value in column 1.
	 * Row 0 is the comma list of free positions, row 1 a ";" list of "position:point:queue"
	 * triples, row 2 duty positions and row 3 part-timer positions.
	 */
	public class SendPostGetOcher extends SendPostGen {
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A failed request is counted through CountSchet and leaves the counts and queue text
			// as they were.
			if (result == null) {
				myBaseFunc.CountSchet();
				return;
			}
			String str = result;
			String str1;
			// indexOf must be above 0, so a reply that starts with the marker, or lacks it, is
			// ignored.
			if (str.indexOf("[start table]") > 0) {
				// 13 is the length of "[start table]", so the cut starts right after the marker.
				str1 = str.substring(str.indexOf("[start table]") + 13, str.indexOf("[end table]"));
				if (str1.equals("")) return;
				String[] rows = str1.split("\\[rw\\]");
				String[] cols;
				String[] pozinf;
				String[] pozdezh;
				String[] pozsvob;
                String[] pozpodrab;
				String[] pozAr;
				String[] tochAr;
				String[] ochAr;

				cols = rows[0].split("\\[cl\\]");
				pozsvob= cols[1].split(",");

				cols = rows[1].split("\\[cl\\]");
				pozinf= cols[1].split(";");

				cols = rows[2].split("\\[cl\\]");
				pozdezh= cols[1].split(",");

                cols = rows[3].split("\\[cl\\]");
                pozpodrab= cols[1].split(",");




				pozAr = new String[pozinf.length];
				tochAr = new String[pozinf.length];
				ochAr = new String[pozinf.length];
				// Each triple is split on ":". For example "12:2:1" gives position "12", point "2"
				// and queue "1". A triple with fewer than three parts throws.
				for (int i=0;i<pozinf.length;i++) {
					pozAr[i]=pozinf[i].split(":")[0];
					tochAr[i]=pozinf[i].split(":")[1];
					ochAr[i]=pozinf[i].split(":")[2];
				}
				for (int i=0; i<mChooseNumber.length; i++) {
					mChooseNumber[i] = 0;
				}
				// Counts, per point, the positions listed at that point that are also in the free
				// list. For example, points ["2","2","5"] with only the first two positions free
				// give mChooseNumber[2] = 2 and mChooseNumber[5] = 0.
				for (int i=0; i<mChooseNumber.length; i++) {
					for (int j = 0; j < tochAr.length; j++) {
						if ((String.valueOf(i).equals(tochAr[j]))&&(PozSvob(pozAr,pozsvob,pozAr[j]))) {
							mChooseNumber[i]++;
						}
					}
				}
				// mCatSNum feeds the point dialog, so the labels get live counts, e.g.
				// "[2]Южная(4)". It holds the plain labels until the first reply arrives.
				for (int i=0; i<mChooseCats.length; i++) {
					mCatSNum[i] = mChooseCats[i]+"("+mChooseNumber[i]+")";
				}
				// Очередь заходу
				String toch="";
				String strOcherToch="";
				if (mSettings.contains(APP_PREFERENCES_toch)) {
					toch = mSettings.getString(APP_PREFERENCES_toch, "");
				}
				// A saved label that matches no entry, or no saved label, gives -1 and leaves the
				// queue text empty.
				int Ntoch = getIndToch(toch);
				if (Ntoch > -1) {
					for (int i = 0; i < tochAr.length; i++) {
						// indexOf on the growing string skips repeats; each entry is matched whole,
						// with the two spaces around it.
						if ((tochAr[i].equals(String.valueOf(Ntoch))) && ((strOcherToch+"  ").indexOf("  "+pozAr[i]+"  ")==-1) && ((PozSvob(pozAr,pozsvob,pozAr[i])))) {
							strOcherToch += "  " + pozAr[i];
						}
					}
				}
				// Подсветка дежурных
				int[] S_ind = new int[120];
				int[] E_ind = new int[120];
				int[] zvet = new int[120];
				int j;
				for (int i=0; i<pozdezh.length; i++){
					// strOcherToch always begins with two spaces, so any found entry lies past
					// index 0. The j>0 test therefore only drops misses (-1).
					j = strOcherToch.indexOf(pozdezh[i]);
					if (j>0){
						S_ind[i] = j;
						E_ind[i] = (j+pozdezh[i].length());
						zvet[i] = Color.rgb(255, 69, 0);
					}
				}
                // Подсветка подработчиков
                PodrabPoz=false;
                // Part-timer spans take the slots after the duty spans.
                for (int i=0; i<pozpodrab.length; i++){
                    j = strOcherToch.indexOf(pozpodrab[i]);
                    if (j>0){
                        S_ind[pozdezh.length+i] = j;
                        E_ind[pozdezh.length+i] = (j+pozpodrab[i].length());
                        zvet[pozdezh.length+i] = Color.rgb(0, 170, 0);
						}

					// The driver's number (poz without "Poz"/"poz") must equal the part-timer's. The
					// flag is saved on every iteration and read later by the point dialog to allow
					// point 0.
					if (poz.replace("Poz", "").replace("poz", "").equals(pozpodrab[i])){
						PodrabPoz=true;
					}
					SharedPreferences.Editor editor = mSettings.edit();
					editor.putBoolean(APP_PREFERENCES_PodrabPoz, PodrabPoz);
					editor.apply();
				}
				// Duty positions are coloured orange-red and part-timers green in the queue line.
				SpannableString SSstrOcherToch = GetColorText(strOcherToch, S_ind, E_ind, zvet);
				TextView tvOcher = (TextView) findViewById(R.id.tvOcher);
				tvOcher.setText(SSstrOcherToch);

			}
		}
	}
	/**
	 * POSTs params[1] as the body to the URL in params[0]. doInBackground returns the UTF-8 body
	 * on HTTP 200, and null on any other code or on a URL or I/O error.
	 */
	public class SendPost extends AsyncTask<String, String, String> {
		ProgressBar pb;//Объявляем
		String resultString = null;
		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection connection = null;
			BufferedReader reader = null;
			try {
				URL url = new URL(params[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestProperty("Content-Length", Integer.toString(params[1].getBytes().length));
				OutputStream os = connection.getOutputStream();
				byte[] data = params[1].getBytes("UTF-8");
				os.write(data);
				connection.connect();
				int responseCode = connection.getResponseCode();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				if(responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = connection.getInputStream();
					byte[] buffer = new byte[8192]; // Такого вот размера буфер
					// Далее, например, вот так читаем ответ
					int bytesRead;
					while ((bytesRead = is.read(buffer)) != -1) {
						baos.write(buffer, 0, bytesRead);
					}
					data = baos.toByteArray();
					// The whole response is gathered in memory before decoding, so a multi-byte
					// character split across reads is decoded correctly.
					resultString = new String(data, "UTF-8");
				}
				return resultString;

			} catch (MalformedURLException error) {
			} catch (IOException error) {
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ioe) {
					}
				}
			}
			return null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// booltimer is cleared here too, so a failed request does not stop later polls.
			if (result == null) {
				myBaseFunc.CountSchet();
				booltimer=false;
				return;
			}
			String str = result;
			String str1,str2;
			// The list is emptied before parsing, so a reply without a table leaves it empty.
			myzakazy.clear();
			str2="";
			Button butfilt = (Button) findViewById(R.id.butfilt);
			if (str.indexOf("[start table]") > 0) {
				str1 = str.substring(str.indexOf("[start table]") + 13, str.indexOf("[end table]"));
				if (str1.equals("")) {
					booltimer=false;
					return;
				}
                // 12 is the length of "[start pref]". The block holds JSON whose pDostupIzmToch
                // flag enables the point button. If that key is missing the button stays enabled.
                String PrefStr = str.substring(str.indexOf("[start pref]") + 12, str.indexOf("[end pref]"));

                JSONObject jo = null;
                try {
                    jo = new JSONObject(PrefStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
				Boolean pDostupIzmToch=true;
				try {
					pDostupIzmToch = jo.getBoolean("pDostupIzmToch");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Button buttoch = (Button) findViewById(R.id.buttoch);
				buttoch.setEnabled(pDostupIzmToch);

                // The previously saved table, compared further down to find orders that were not
                // there before.
                if (mSettings.contains(APP_PREFERENCES_ListZak)) {
					str2 = mSettings.getString(APP_PREFERENCES_ListZak, "");
				}
				String[] rows = str1.split("\\[rw\\]");
				String[] cols;
				// Maps each shown list position to its raw row for the click handler. Only the
				// first countZap slots are filled.
				String[] rowsfilt=new String[rows.length]; // Копия последнего списка заказов
				int countZap=0;
					for (int i = 0; i < rows.length; i++) {
						cols = rows[i].split("\\[cl\\]");
						// Проверка на соответствие типа машины
						String tipmash="";
						// Column 11 carries the order notes. Each recognised letter appends one
						// label, so "ТG" gives "-3тонник-Грузчик", and other characters add
						// nothing.
						tipmash=cols[11];
						String tipmstr="";
						for (int j=0; j<tipmash.length(); j++) {
							if (('Т' == tipmash.charAt(j)) || ('Д' == tipmash.charAt(j)) ||
									('5' == tipmash.charAt(j)) || ('Ф' == tipmash.charAt(j)) ||
									('И' == tipmash.charAt(j)) || ('О' == tipmash.charAt(j)) ||
									('3' == tipmash.charAt(j)) || ('B' == tipmash.charAt(j)) ||
									('P' == tipmash.charAt(j)) || ('4' == tipmash.charAt(j)) ||
									('D' == tipmash.charAt(j)) || ('V' == tipmash.charAt(j)) ||
									('F' == tipmash.charAt(j)) || ('G' == tipmash.charAt(j)) ||

									('Б' == tipmash.charAt(j)) )
							{
								 if ('Т' == tipmash.charAt(j)){tipmstr+="-3тонник";}
								 if ('Д' == tipmash.charAt(j)){tipmstr+="-Длинномер";}
								 if ('5' == tipmash.charAt(j)){tipmstr+="-5тонник";}
								 if ('Ф' == tipmash.charAt(j)){tipmstr+="-Фермер";}
								 if ('И' == tipmash.charAt(j)){tipmstr+="-Будка";}
								 if ('О' == tipmash.charAt(j)){tipmstr+="-Открытая";}
								 if ('3' == tipmash.charAt(j)){tipmstr+="-Открытый трехтонник";}
								 if ('B' == tipmash.charAt(j)){tipmstr+="-Длинная будка";}
								 if ('P' == tipmash.charAt(j)){tipmstr+="-Стандарт+";}
								 if ('4' == tipmash.charAt(j)){tipmstr+="-3тонник+";}
								 if ('D' == tipmash.charAt(j)){tipmstr+="-Открытая длинная";}
								 if ('V' == tipmash.charAt(j)){tipmstr+="-Манипулятор";}
								 if ('F' == tipmash.charAt(j)){tipmstr+="-Длинномер+";}
								 if ('G' == tipmash.charAt(j)){tipmstr+="-Грузчик";}
								 if ('Б' == tipmash.charAt(j)){tipmstr+="-Безнальщик";}
							 }
						}
						// Звонок
						String speczak = "0";

						String prim = cols[11];
						for (int j=0; j<prim.length(); j++) {
							if ('$' == prim.charAt(j)){speczak = "1";}
							if ((',' == prim.charAt(j))&&(speczak.equals("0"))){speczak = "2";}
						}
						if (!cols[9].equals("-")) speczak = "0";


						// Pickup text comes from columns 5 and 6, destination text from 7 and 34,
						// plus column 16 in brackets when it is not "-". So every row needs at
						// least 35 columns here.
						String zakot=cols[5]+","+cols[6];
						String zakkud=cols[7]+","+cols[34];
						//cols[16]=numberZak - добавляем в куда
						if (!cols[16].equals("-")) {
							zakkud+="("+cols[16]+")";
						}

						String tochN="";
						if (cols.length>29){
							tochN = cols[29];
							if (!tochN.equals("-")) {
								tochN = "["+tochN+"]";
							}
						}
						// Column 9 holds the assigned position without the "Poz"/"poz" prefix, so
						// the saved position is stripped the same way before comparing.
						String Pozzz = poz;
						Pozzz = Pozzz.replace("Poz", "");
						Pozzz = Pozzz.replace("poz", "");
						boolean mybool=false;
						if (cols[9].equals(Pozzz)){
							// Уже принятые или отклонённые заказы повторно не открываем
							if (mSettings.contains(APP_PREFERENCES_PrinZak)) {
								String[] strPrinArr;
								strPrinArr=mSettings.getString(APP_PREFERENCES_PrinZak,"").split("\\#");
								for (int k=0; k<strPrinArr.length; k++){
									if (strPrinArr[k].equals(cols[0])) mybool=true;
								}
							}
							if (mSettings.contains(APP_PREFERENCES_OtklZak)) {
								String[] strOtklArr;
								strOtklArr=mSettings.getString(APP_PREFERENCES_OtklZak,"").split("\\#");
								for (int k=0; k<strOtklArr.length; k++){
									if (strOtklArr[k].equals(cols[0])) mybool=true;
								}
							}
							Boolean mybool2 = false;
							// Переносим заказ в окно заказов, если он назначен мне
							String _prim = cols[11];
							// An order assigned to this position opens MyZakazActivity when column
							// 3 is "-" or the notes contain q/Q anywhere.
							if (cols[3].equals("-")) mybool2 = true; else
								if ((_prim.indexOf("q")>=0)||(_prim.indexOf("Q")>=0)) mybool2=true;
							// Hands the order over once. The timer is stopped and the flag
							// cleared, and the new screen opens only if MyZakazActivity is not
							// already active. This activity finishes either way, and the rest of
							// the reply is dropped.
							if (mybool==false && mybool2) {
								Intent intent = new Intent(Orders.this, MyZakazActivity.class);
								intent.putExtra("NewZakOtk", tochN+zakot);
								intent.putExtra("NewZakKuda", zakkud);
								intent.putExtra("NewZakCena", "от " + cols[28] + " р.");
								intent.putExtra("NewZakPr", tipmstr);
								intent.putExtra("NewZakVr", cols[3]);
								intent.putExtra("KeyMainTable", cols[0]);
								intent.putExtra("NewZakPojasn", cols[15]);
                                // The receiving screen reads the keys NewZakPojasn and
                                // NewZakCharGr2. The click path below uses NewZakPojas and
                                // NewZakCharGr.
                                intent.putExtra("NewZakCharGr2", cols[35]);
								intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								if (timer != null) {
									timer.cancel();
									timer = null;
									mTimerTask = null;
								}
								booltimer=false;
								if (MyZakazActivity.active==false) startActivity(intent);
								finish();
								return;
							}
						}
						String StrTime="";
						// Keeps "HH:MM" from a longer time such as "14:30:00". A value of five or
						// fewer characters leaves the time empty.
						if (cols[3].length()>5)StrTime=cols[3].substring(0,5);
						// A row dated other than today gets its own "dd-MM" prefix; the comparison
						// expects column 1 exactly as "yyyy-MM-dd 00:00:00".
						String mytoday = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
						if (!cols[1].equals(mytoday + " 00:00:00")) {
							// Characters 8–9 and 5–6 of column 1 give the day and month as "dd-MM"
							// for the prefix.
							String mytoday1 = cols[1].substring(8, 10) + "-" + cols[1].substring(5, 7);
							StrTime = "(" + mytoday1 + ")\n" + StrTime;
						}

						// Фильтр **********

						if (butfilt.getText().toString().equals("Все заказы")) {
							myzakazy.add(new Zakaz(tochN+zakot, zakkud, "от " + cols[28] + "р.", tipmstr, cols[0], cols[9], StrTime, "Доп.расс.:" + cols[23], speczak, R.drawable.rogaty_pegas_alicorn, R.drawable.takeme));
							rowsfilt[countZap]=rows[i];
							countZap++;
						} else
							if (butfilt.getText().toString().equals("Свободные") && cols[9].equals("-")) {
								myzakazy.add(new Zakaz(tochN+zakot, zakkud, "от " + cols[28] + "р.", tipmstr, cols[0], cols[9], StrTime, "Доп.расс.:" + cols[23], speczak, R.drawable.rogaty_pegas_alicorn, R.drawable.takeme));
								rowsfilt[countZap]=rows[i];
								countZap++;
							}
					}


				MyzakazAdapter.objects = myzakazy;
				//Запись списка заказов
				SharedPreferences.Editor editor = mSettings.edit();
				// Saved before the comparison below, which uses str2 read earlier, so the next
				// reply is compared with this one.
				editor.putString(APP_PREFERENCES_ListZak, str1);
				editor.apply();
				int colhorse=0;
				int colratzak=0;
				int colbluezak=0;
				// A row counts as new when its key in column 0 is missing from the previous table.
				// With no previous table, str2 splits into one empty row, so every row counts as
				// new.
				if (!str1.equals(str2)){
					String[] rows11=str1.split("\\[rw\\]");
					String[] rows22=str2.split("\\[rw\\]");
					String[] cols11;
					String[] cols22;
					for (int i = 0; i < rows11.length; i++) {
						boolean bool=false;
						cols11 = rows11[i].split("\\[cl\\]");
						for (int j = 0; j < rows22.length; j++) {
							cols22= rows22[j].split("\\[cl\\]");
							if (cols11[0].equals(cols22[0])) {
								bool = true;
							}
						}
						if (!bool){
							colhorse++;
							String prim = cols11[11];
							// Counts each "$" and each "," character in a new unassigned row.
							// Notes "$,," therefore add 1 to colratzak and 2 to colbluezak.
							for (int j=0; j<prim.length(); j++) {
								if ('$' == prim.charAt(j) && (cols11[9].equals("-"))){
									colratzak++;
								}
								if ((',' == prim.charAt(j)&&(cols11[9].equals("-")))){
									colbluezak++;
								}
							}
						}

					}
					// The sounds play one a second on a thread of their own, so the screen does not
					// wait for them.
					final int colplain = butfilt.getText().toString().equals("Все заказы") ? colhorse-colratzak-colbluezak : 0;
					final int colrat = colratzak, colblue = colbluezak;
					new Thread(new Runnable() { public void run() {
						for (int i=0;i<colplain;i++){
							spFanf2.play(soundIdFanf2, 1, 1, 0, 0, 1);
							try {
								TimeUnit.SECONDS.sleep(1);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						for (int i=0;i<colrat;i++) {
							spPism.play(soundIdPism, 1, 1, 0, 0, 1);
							try {
								TimeUnit.SECONDS.sleep(1);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						for (int i=0;i<colblue;i++) {
							spAsyka.play(soundIdAsyka, 1, 1, 0, 0, 1);
							try {
								TimeUnit.SECONDS.sleep(1);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}}).start();
				}

				((ZakazAdapter) lvMain.getAdapter()).notifyDataSetChanged();
				// Обрабатываем нажатие
				lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
											long id) {
						context = Orders.this;
						// Recomputes the row's fields from its raw text rather than reading the
						// Zakaz object.
						String[] cols = rowsfilt[position].split("\\[cl\\]");
						// Звонок
						String speczak = "0";
						String prim = cols[11];
						for (int j=0; j<prim.length(); j++) {
							if ('$' == prim.charAt(j)){speczak = "1";}
							// As in the list build, "," counts only when no "$" came earlier; rows
							// with a driver or without either mark do nothing on click.
							if ((',' == prim.charAt(j))&&(speczak.equals("0"))){speczak = "2";}
						}
						if (!cols[9].equals("-")) speczak = "0";
						if (speczak.equals("0")) return;


						// Проверка на соответствие типа машины
						String tipmash="";
						tipmash=cols[11];
						String tipmstr="";
						for (int j=0; j<tipmash.length(); j++) {
							if (('Т' == tipmash.charAt(j)) || ('Д' == tipmash.charAt(j)) ||
									('5' == tipmash.charAt(j)) || ('Ф' == tipmash.charAt(j)) ||
									('И' == tipmash.charAt(j)) || ('О' == tipmash.charAt(j)) ||
									('3' == tipmash.charAt(j)) || ('B' == tipmash.charAt(j)) ||
									('P' == tipmash.charAt(j)) || ('4' == tipmash.charAt(j)) ||
									('D' == tipmash.charAt(j)) || ('V' == tipmash.charAt(j)) ||
									('F' == tipmash.charAt(j)) || ('G' == tipmash.charAt(j)) ||
									('Б' == tipmash.charAt(j)) )
							{
								if ('Т' == tipmash.charAt(j)){tipmstr+="-3тонник";}
								if ('Д' == tipmash.charAt(j)){tipmstr+="-Длинномер";}
								if ('5' == tipmash.charAt(j)){tipmstr+="-5тонник";}
								if ('Ф' == tipmash.charAt(j)){tipmstr+="-Фермер";}
								if ('И' == tipmash.charAt(j)){tipmstr+="-Будка";}
								if ('О' == tipmash.charAt(j)){tipmstr+="-Открытая";}
								if ('3' == tipmash.charAt(j)){tipmstr+="-Открытый трехтонник";}
								if ('B' == tipmash.charAt(j)){tipmstr+="-Длинная будка";}
								if ('P' == tipmash.charAt(j)){tipmstr+="-Стандарт+";}
								if ('4' == tipmash.charAt(j)){tipmstr+="-3тонник+";}
								if ('D' == tipmash.charAt(j)){tipmstr+="-Открытая длинная";}
								if ('V' == tipmash.charAt(j)){tipmstr+="-Манипулятор";}
								if ('F' == tipmash.charAt(j)){tipmstr+="-Длинномер+";}
								if ('G' == tipmash.charAt(j)){tipmstr+="-Грузчик";}
								if ('Б' == tipmash.charAt(j)){tipmstr+="-Безнальщик";}
							}
						}
						//Выбрали, теперь надо указать куда едем
						Intent intent = new Intent(Orders.this, ZakazPodrobActivity.class);

						String zakot=cols[5]+","+cols[6];
						String zakkud=cols[7]+","+cols[34];
						//cols[16]=numberZak - добавляем в куда
						if (!cols[16].equals("-")) {
							zakkud+="("+cols[16]+")";
						}
						String tochN="";
						if (cols.length>29){
							tochN = cols[29];
							if (!tochN.equals("-")) {
								tochN = "["+tochN+"]";
							}
						}
						String finalSpeczak = speczak;
						intent.putExtra("NewZakOtk", tochN+zakot);
						intent.putExtra("NewZakKuda", zakkud);
						intent.putExtra("NewZakCena", "от "+cols[28]+" р.");
						intent.putExtra("NewZakPr", tipmstr);
						intent.putExtra("NewZakVr", cols[3]);
						intent.putExtra("NewZakPojas", cols[15]);
                        intent.putExtra("NewZakCharGr", cols[35]);

						intent.putExtra("KeyMainTable", cols[0]);
						intent.putExtra("finalSpeczak", finalSpeczak);
						startActivity(intent);
					}
				});


			}
			// Reached after any non-null reply, including one without a table, so polling resumes.
			booltimer=false;
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the list's poll and sounds end with the screen
		if (timer != null) timer.cancel();
		// Pools are released here, after the timer is cancelled. The sound thread started by
		// SendPost may still be sleeping between plays.
		spAsyka.release();
		spFanf.release();
		spPism.release();
		spFanf2.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Checked on every return to the screen, before polling restarts.
        myBaseFunc.checkPermission(this);
		// The old Timer is cancelled; a fresh Timer polls after 1 s and every 10 s.
		if (timer != null) {
			timer.cancel();
			timer = null;
			mTimerTask = null;
		}
		timer = new Timer();
		mTimerTask = new MyTimerTask();
		timer.schedule(mTimerTask, 1000, 10000);

		// The point button shows the saved point label, or the default caption when no point was
		// chosen.
		if (mSettings.contains(APP_PREFERENCES_toch)) {
			String toch = mSettings.getString(APP_PREFERENCES_toch, "");
			tvocher.setText(toch);
		} else tvocher.setText("Изм.точку");

		// Restores the saved filter here as well as in onCreate, so a change saved elsewhere shows
		// on return. An empty saved value falls back to "Все заказы".
		if (mSettings.contains(APP_PREFERENCES_Listfilt)) {
			String filt = mSettings.getString(APP_PREFERENCES_Listfilt, "");
			Button butfilt = (Button) findViewById(R.id.butfilt);
			butfilt.setText("Все заказы");
			if (!filt.equals("")) {
				butfilt.setText(filt);
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders);
		System.arraycopy(mChooseCats, 0, mCatSNum, 0, mCatSNum.length); // the point dialog's labels before the first reply
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Expands the bottom sheet with a 160 px peek height. Both callback methods do nothing.
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatbut);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout llBottomSheet = (LinearLayout) findViewById(R.id.bottom_sheet);
				BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(llBottomSheet);
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				bottomSheetBehavior.setPeekHeight(160);
				bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
					@Override
					public void onStateChanged(@NonNull View bottomSheet, int newState) {
					}

					@Override
					public void onSlide(@NonNull View bottomSheet, float slideOffset) {

					}
				});
			}
		});
		lvMain = (ListView) findViewById(R.id.lvMain);
		// This task is never scheduled; onResume replaces it with a fresh one before starting the
		// timer.
		mTimerTask = new MyTimerTask();
		context=this;
		// Two helper instances built with different second arguments. The 20 instance serves
		// CountSchet and checkPermission.
		myBaseFunc = new MyBaseFunc(context,20);
		BF = new MyBaseFunc(context,0);
		setSupportActionBar(toolbar);
		// Each pool plays up to 5 streams on the music stream. The sample ids returned by load are
		// what play needs later.
		spAsyka = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		soundIdAsyka = spAsyka.load(this, R.raw.asyka, 1);
		spFanf = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		soundIdFanf = spFanf.load(this, R.raw.fanfary, 1);
		spPism = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		soundIdPism = spPism.load(this, R.raw.pism, 1);
		spFanf2 = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		soundIdFanf2 = spFanf2.load(this, R.raw.plipli, 1);
		mSettings = getSharedPreferences("mysettings", Context.MODE_PRIVATE);
		if (mSettings.contains("Poz0")) {
			poz = mSettings.getString("Poz0", "");
            poz_pass = mSettings.getString("Poz0_pass", "");
		}
		// Writing the flag back makes sure the key exists before the dialog reads it.
		if (mSettings.contains(APP_PREFERENCES_PodrabPoz)) {
            PodrabPoz = mSettings.getBoolean(APP_PREFERENCES_PodrabPoz, false);
		}
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putBoolean(APP_PREFERENCES_PodrabPoz, PodrabPoz);
		editor.apply();

		myzakazy.clear();

		MyzakazAdapter = new ZakazAdapter(this, myzakazy);
		lvMain.setAdapter(MyzakazAdapter);
		lvMain.setBackgroundColor(Color.WHITE);


		Button buttoch = (Button) findViewById(R.id.buttoch);
		buttoch.setOnClickListener(new View.OnClickListener() {
									 @Override
									 public void onClick(View v) {
										 // showDialog calls onCreateDialog only the first time for
										 // this id; later presses reuse the dialog the activity
										 // keeps.
										 showDialog(ID_Dial);
									 }
								 }
		);
		Button butfilt = (Button) findViewById(R.id.butfilt);
		if (mSettings.contains(APP_PREFERENCES_Listfilt)) {
			String filt = mSettings.getString(APP_PREFERENCES_Listfilt, "");
			butfilt.setText("Все заказы");
			if (!filt.equals("")) {
				butfilt.setText(filt);
			}
		}
		// Toggles between the two filter texts and saves the choice. The list changes only when
		// the next reply is parsed.
		butfilt.setOnClickListener(new View.OnClickListener() {
										 @Override
										 public void onClick(View v) {
											 if (butfilt.getText().toString().equals("Все заказы")) {
												 butfilt.setText("Свободные");
											 } else {
												 butfilt.setText("Все заказы");
											 }
											 SharedPreferences.Editor editor = mSettings.edit();
											 editor.putString(APP_PREFERENCES_Listfilt, butfilt.getText().toString());
											 editor.apply();
										 }
									 }
		);
		Button buttelbase1 = (Button) findViewById(R.id.butTelBase1);
		buttelbase1.setOnClickListener(new View.OnClickListener() {
									  @Override
									  public void onClick(View v) {
										  // Falls back to the number from resources when
										  // MainActivity's static number is empty. The call needs
										  // the CALL_PHONE permission, and without it only a toast
										  // is shown.
										  if (MainActivity.tel1base.equals("")){
											  MainActivity.tel1base=getString(R.string.tel1base);
										  }
										  Intent myIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ MainActivity.tel1base));
                                          myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										  if (ActivityCompat.checkSelfPermission(Orders.this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
											  Toast.makeText(Orders.this, "Дайте разрешение на звонки.",Toast.LENGTH_SHORT).show();
											  return;
										  } else {
											  startActivity(myIntent);
										  }
									  }
								  }
		);
		Button buttelbase2 = (Button) findViewById(R.id.butTelBase2);
		buttelbase2.setOnClickListener(new View.OnClickListener() {
										   @Override
										   public void onClick(View v) {
											   if (MainActivity.tel2base.equals("")){
												   MainActivity.tel2base=getString(R.string.tel2base);
											   }
											   Intent myIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ MainActivity.tel2base));
											   myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											   if (ActivityCompat.checkSelfPermission(Orders.this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
												   Toast.makeText(Orders.this, "Дайте разрешение на звонки.",Toast.LENGTH_SHORT).show();
												   return;
											   } else {
												   startActivity(myIntent);
											   }
										   }
									   }
		);
		// Same view as buttoch, kept so onResume and the point dialog can set its caption.
		tvocher = (Button) findViewById(R.id.buttoch);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Applies one colour span per slot. Each start and end must lie within s, and a zero slot
	 * gives an empty span at position 0.
	 */
	SpannableString GetColorText(String s, int[] S_ind, int[] E_ind, int[] zvet) {
		SpannableString ss = new SpannableString(s);
		for (int i = 0; i < S_ind.length; i++) {
			ss.setSpan(new ForegroundColorSpan(zvet[i]), S_ind[i], E_ind[i], Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		return ss;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		String _pass1 = "111";
		String _pass = MyService.md5(this.getString(R.string.PassVod) + _pass1);

		// One-element array so the dialog's listeners can write the chosen index. It starts at 0,
		// the part-timer point.
		final int[] IDToch = {0};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
			case ID_Dial:
				builder.setTitle("Где Вы?")  // заголовок
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
                                        if (mSettings.contains(APP_PREFERENCES_PodrabPoz)){
                                            PodrabPoz = mSettings.getBoolean(APP_PREFERENCES_PodrabPoz,false);
                                        }
                                        // OK sends the point only when one other than 0 was
                                        // picked, or point 0 by a part-timer. Otherwise nothing
                                        // happens, and because the dialog is not cancelable it
                                        // stays open.
                                        if ((IDToch[0] == 0 && PodrabPoz) || (IDToch[0] != 0)) {
											dialog.cancel();
											BF.getkod("2", "8", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0",String.valueOf(IDToch[0]),"");
											// The point index goes as the last of the
											// colon-separated fields, after poz, poz_pass and
											// eight zeros.
											new SendPostGen().execute(getString(R.string.mysiteurl), "pass=" + _pass + "&pass1=" + _pass1 + "&kod1=8:" + poz + ":"+ poz_pass+ ":0:0:0:0:0:0:0:0:" + String.valueOf(IDToch[0]) + "&smb=Отправить");
										}
									}
								}
						)
						.setNeutralButton("Назад",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}
						)
						.setSingleChoiceItems(mCatSNum, -1, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int item) {
								Toast.makeText(getApplicationContext(),
										"Вы выбрали: " + mChooseCats[item],
										Toast.LENGTH_SHORT).show();
                                if (mSettings.contains(APP_PREFERENCES_PodrabPoz)){
                                    PodrabPoz = mSettings.getBoolean(APP_PREFERENCES_PodrabPoz, false);
                                }
                                if ((item==0)&&(!PodrabPoz)){
                                    Toast.makeText(Orders.this, "Вы не можете выбрать эту точку! Вы не подработчик.", Toast.LENGTH_SHORT).show();
                                } else {
                                    IDToch[0] = item;
                                    SharedPreferences.Editor editor = mSettings.edit();
                                    editor.putString(APP_PREFERENCES_toch, mChooseCats[item]);
                                    editor.apply();
                                    tvocher.setText(mChooseCats[item]);
                                }
							}
						}
						);

				break;
			default:
				return null;
		}
		return builder.create();
	}

	/**
	 * Returns the index of an exact label match, or -1 when none matches.
	 */
	int getIndToch(String s){
		int res=-1;
		for (int i=0; i<mChooseCats.length;i++){
			if (s.equals(mChooseCats[i])) res = i;
		}
		return res;
	}

	/**
	 * True when _poz is in pozAr and also in pozsvob. Callers pass an entry of pozAr, so in
	 * practice this only tests membership in the free list.
	 */
	boolean PozSvob(String[] pozAr, String[] pozsvob, String _poz){
	boolean res=false;
		for (int i=0; i<pozAr.length;i++){
			if (_poz.equals(pozAr[i])){
				for (int j=0; j<pozsvob.length;j++) {
					if (_poz.equals(pozsvob[j])) {res=true;}
				}
			}
		}
		return res;
	}
}
