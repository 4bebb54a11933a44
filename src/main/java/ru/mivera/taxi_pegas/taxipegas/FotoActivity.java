/*
 * Takes a camera photo for an order key and uploads it to a server. onCreate names the file after
 * the intent's KeyMainTable. The button gets a URI from GetUriFotoFile and hands it to the camera,
 * and onActivityResult shows the saved picture and passes its path to SendFile. GetUriFotoFile
 * also sets the appDirectory and MyUri fields, so the path SendFile gets is right only after that
 * method has run. The upload is a multipart POST through AsyncHttpClient, and its callbacks do
 * nothing with the result.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

public class FotoActivity extends AppCompatActivity {

    Context ctx;
    ImageView mImageView;
    Uri MyUri=null;
    /**
     * Default name; onCreate replaces it with "k" plus the order key plus ".jpeg".
     */
    String MyFoto="rr123456.jpeg";
    String appDirectory;
    ProgressDialog PD;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    static final int REQUEST_TAKE_PHOTO = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a finished capture is shown and sent; if the camera is cancelled, the screen stays
        // as it was.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            mImageView.setImageURI(GetUriFotoFile(MyFoto)); // the file's path and URI again: the screen may be new
            SendFile(appDirectory+File.separator+MyFoto);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foto);
        ctx=this;
        mImageView = (ImageView) findViewById(R.id.mImageView);

        // Key 25 gives "k25.jpeg". With no KeyMainTable extra, Java string concatenation yields
        // "knull.jpeg".
        MyFoto="k"+getIntent().getStringExtra("KeyMainTable")+".jpeg";
        Button butOtp = (Button) findViewById(R.id.butOtp);
        butOtp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // If no app can handle the capture intent, the press does nothing.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    Uri photoFile = GetUriFotoFile(MyFoto);
                    if (photoFile != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFile);
                        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                    }
                }
            }
        });
    }

    public Uri GetUriFotoFile (String FotoName)
    {
        // From Android N on, the photo goes in an APK folder under the app's private files
        // directory; earlier versions use the public Downloads folder.
        if(Build.VERSION.SDK_INT>=  Build.VERSION_CODES.N) {

            appDirectory = ctx.getFilesDir() + File.separator + "APK";

        } else { appDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();}

        File file = new File(appDirectory);
        // mkdirs creates the folder, and any missing parents, when it does not exist, and leaves
        // an existing folder alone.
        file.mkdirs();

        String appPackageName = "ru.mivera.taxi_pegas.taxipegas";
        File FotoFile = new File(appDirectory, FotoName);

        FotoFile.setReadable(true, false);

        if(Build.VERSION.SDK_INT>=  Build.VERSION_CODES.N) {
            MyUri = FileProvider.getUriForFile(ctx, appPackageName + ".fileprovider", FotoFile);

        }
        else {MyUri=  Uri.fromFile(FotoFile);
        }

        return MyUri;
    }

    public void SendFile(String filePath){
        RequestParams params = new RequestParams();
        AsyncHttpClient client = new AsyncHttpClient();
        File myFile = new File(filePath);
        try {
            // If the file is missing, the exception is only printed and the request still goes out
            // with just poz and poz_pass.
            params.put("userfile", myFile);
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        }
        params.put("poz", MainActivity.poz);
        params.put("poz_pass", MainActivity.poz_pass);

        client.post("https://cab-company.example/?page_id=1786", params ,new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }


}
