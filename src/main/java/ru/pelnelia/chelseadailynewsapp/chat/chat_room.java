/*
 * Shows a group chat room backed by the Firebase Realtime Database node named by the "room_name"
 * intent extra, drawing each message as an inflated row added to a scrolling layout. onCreate
 * wires the input listeners and a child listener on the last 100 messages, which feeds
 * append_chat_converstation and then addLayout. sendMessage writes a pushed child and then posts a
 * push-notification request with OkHttp. Picked or captured images are uploaded to Firebase
 * Storage in onActivityResult, and the download URL waits in imageChatUrl until the next send
 * attaches it. Lifecycle callbacks keep a static foreground flag, and SharedPreferences hold the
 * notification toggle.
 */
package ru.pelnelia.chelseadailynewsapp.chat;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;

import github.ankushsachdeva.emojicon.EmojiconEditText;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ru.pelnelia.chelseadailynewsapp.MainActivity;
import ru.pelnelia.chelseadailynewsapp.PhotoViewActivity;
import ru.pelnelia.chelseadailynewsapp.R;
import ru.pelnelia.chelseadailynewsapp.app.App;
import ru.pelnelia.chelseadailynewsapp.dialogs.ImageChooseDialog;

/**
 * Supplies the onImageFromGallery and onImageFromCamera callbacks of
 * ImageChooseDialog.AlertPositiveListener; each starts an activity whose result lands in
 * onActivityResult.
 */
public class chat_room extends AppCompatActivity implements ImageChooseDialog.AlertPositiveListener {

    /**
     * Public so other code can open the same preferences file, which stores the "check" first-run
     * marker and the "notificationBool" toggle.
     */
    public static final String PREFERENCES_FILE_NAME = "MyAppPreferences";
    public static int online;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell a
     * gallery pick (2) from a camera capture (3).
     */
    private static final int GALERY_INTENT = 2;
    private static final int CAMERA_INTENT = 3;
    Handler handler = new Handler();
    int imageCount = 1;



    /**
     * Static, so callers can read it without an activity instance; it reflects the flag set in
     * onResume and cleared in onPause.
     */
    public static boolean isInForeground() {
        return mIsInForegroundMode;
    }

    private static boolean mIsInForegroundMode;
    private String name;
    long types;
    private StorageReference mStorageReference;
    private String chat;
    /**
     * Profile photo URL of the message being drawn; append_chat_converstation sets it just before
     * addLayout reads it.
     */
    private String imgUrl;
    private String username;
    private String gambarUrl;

    private String messageImageUrl;
    /**
     * Download URL of the last successful upload; null means the next send is a text message, and
     * sendMessage resets it to null after every send.
     */
    private String imageChatUrl;


    Toolbar toolbar;
    EmojiconEditText mGroupMessageText;
    ImageView mSendGroupMessage;
    LinearLayout commentFormContainers;
    ImageView uploadImage;
    ProgressDialog mProgressDialog;
    ViewGroup layout;
    TextView messageRoom;
    EditText message;
    String room_name, temp_key;
    DatabaseReference root;
    ChildEventListener listener;
    Button btnSend;
    ScrollView scrollView;
    SharedPreferences mySettingsfile;
    SharedPreferences settingsfile;
    SharedPreferences.Editor myeditor;
    String preference;
    String data_preference;
    Uri outputUri;
    /**
     * Obtained when the activity is constructed; addLayout fetches it again if it is null.
     */
    ImageLoader imageLoader = App.getInstance().getImageLoader();
    String user;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room);

        layout = findViewById(R.id.layout1);
        scrollView = findViewById(R.id.scrollView);
        mGroupMessageText = findViewById(R.id.chatRoomText);
        mSendGroupMessage = findViewById(R.id.sendGroupMessage);
        commentFormContainers = findViewById(R.id.commentFormContainer);
        toolbar = findViewById(R.id.my_toolbar);
        uploadImage = findViewById(R.id.uploadImageBtn);
        mProgressDialog = new ProgressDialog(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        getSupportActionBar().setTitle("Chelsea Group Chat");

        username = App.getInstance().getFullname();
        gambarUrl = App.getInstance().getPhotoUrl();
        mStorageReference = FirebaseStorage.getInstance().getReference();

        // Both fields open the same private file, so edits made through myeditor are seen by reads
        // from either one.
        mySettingsfile = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        settingsfile = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
        myeditor = settingsfile.edit();

        // A missing "check" key marks the first run, and that branch seeds "check" and turns
        // notifications on, so later reads of "notificationBool" find a stored value.
        preference = settingsfile.getString("check", null);
        if (preference != null) {
            //pengecekan untuk notifikasi yang nilainya akan disimpan ke sharedpreference
            data_preference = settingsfile.getString("check", "true");
        } else {
            myeditor.putString("check", "true");
            myeditor.putBoolean("notificationBool", true);
            myeditor.apply();
        }
        //mendapatkan status user apakah sedang di baca pesan grup atau tidak
        online = 1;
        //pengecekan jika user belum login maka tidak bisa mengirim pesan
        CheckAccount();

        //bagian ini untuk mengatur agar sroll view bisa menyesuaikan dengan chat
        mGroupMessageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //membuat posisi scrollview ke akhir
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 1000);
            }
        });


        //jika user klik tombol enter maka pesan akan otomatis terkirim
        mGroupMessageText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key-down half of Enter sends, so one press sends once; returning true
                // consumes Enter, while false lets every other key reach the field.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    sendMessage();
                    handled = true;
                }
                return handled;
            }
        });

        //ketika tombol send message di klik maka akan memanggil method sendMessage()
        mSendGroupMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });

        //ketika tombol uploadImage di klik maka akan  membuka aplikasi galery atau file explorer dan ketika
        //user memilih gambar yang mau di kirim kita dapat menangkap kembalian nilai uri dari gambar yang di pilih
        //menggunakan result onActivityResult()
        uploadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Same gallery pick as onImageFromGallery; the chosen URI comes back to
                // onActivityResult under GALERY_INTENT.
                startActivityForResult(Intent.createChooser(intent, getText(R.string.label_select_img)), GALERY_INTENT);
            }
        });

        // The launching intent must carry a "room_name" extra, because getExtras() returns null
        // when there are no extras at all.
        room_name = getIntent().getExtras().getString("room_name");
        root = FirebaseDatabase.getInstance().getReference().child(room_name);

        // Only the newest 100 children load: onChildAdded fires once for each existing message in
        // order, then once for every message pushed later.
        Query query = root.limitToLast(100);

        listener = query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                append_chat_converstation(dataSnapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            // A changed message is drawn again as a new row at the bottom; earlier rows are left
            // as they are.
            append_chat_converstation(dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Only an exact empty name counts as signed out; a null name also shows the form, because
     * "".equals(null) is false. When the alert shows, the form keeps the visibility set in the
     * layout.
     */
    private void CheckAccount() {
        if (!"".equals(username)) {
            commentFormContainers.setVisibility(View.VISIBLE);
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(chat_room.this).create();
            alertDialog.setTitle("Alert");
            alertDialog.setMessage("Only registered users can send group messages..!");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }

    private void sendMessage() {
        Map<String, Object> map = new HashMap<String, Object>();
        String pesan = mGroupMessageText.getText().toString();
        // push().getKey() makes a unique key locally, and pushed keys sort by creation time, so
        // listeners receive messages in send order.
        temp_key = root.push().getKey();
        root.updateChildren(map);

        DatabaseReference message_root = root.child(temp_key);
        Map<String, Object> map2 = new HashMap<String, Object>();
        map2.put("name", username);
        map2.put("imgUrl", gambarUrl);
        map2.put("msg", pesan);
        //pesan dalam bentuk text diberi nilai 1, dalam bentuk image diberi nilai 2
        if (imageChatUrl == null){
            map2.put("imageChatUrl", "null");
            map2.put("type", 1);
        }else {
            map2.put("imageChatUrl", imageChatUrl );
            // For an image the stored msg is replaced, so typed text, including the file name
            // appended in onActivityResult, is not saved; the notification uses "send a picture."
            // while the stored text says "send a photo.".
            pesan = username + " send a picture.";
            map2.put("msg", username + " send a photo.");
            map2.put("type", 2);
        }

        message_root.updateChildren(map2);
        // Clearing both the box and imageChatUrl ties an uploaded image to exactly one message; an
        // empty box is not checked, so it still writes a type 1 message with an empty msg.
        mGroupMessageText.setText("");
        imageChatUrl = null;
        try {
            // The notification carries pesan, which is either the typed text or the picture notice
            // set above.
            doPostRequest(pesan);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void append_chat_converstation(DataSnapshot dataSnapshot) {

        // Children are read by position: they arrive sorted by key, so the order imageChatUrl,
        // imgUrl, msg, name, type matches what sendMessage writes, and each pass of the loop takes
        // five children, one whole message.
        Iterator<DataSnapshot> i = dataSnapshot.getChildren().iterator();

        while (i.hasNext()) {
            messageImageUrl = (String) i.next().getValue();
            imgUrl = (String) i.next().getValue();
            chat = (String) i.next().getValue();
            name = (String) i.next().getValue();
            // Firebase returns whole numbers as Long, so the int 1 or 2 written by sendMessage
            // comes back as a Long and unboxes here.
            types = (long) i.next().getValue();
            addLayout(chat, name,  messageImageUrl, types);

            // Posting the scroll lets it run after the new row is laid out, so the bottom includes
            // that row.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }



    private void addLayout(String textViewText, String names, String messageImageUrl, Long types) {

        LayoutInflater inflater = LayoutInflater.from(chat_room.this);
        // Inflating with false gives the row layout params from the container without attaching
        // it; addView at the end attaches it.
        View view = inflater.inflate(R.layout.chat_item, layout, false);
        final TextView textView = view.findViewById(R.id.chat_item_text);
        TextView namae = view.findViewById(R.id.chat_name_text);
        ImageView profilePicture = view.findViewById(R.id.chat_img_picture);
        ImageView imgChat = view.findViewById(R.id.imageChat);

        if (imageLoader == null)
            imageLoader = App.getInstance().getImageLoader();

        // The avatar comes from the imgUrl field set by the caller, not from a parameter; the
        // default photo shows while it loads and on error.
        imageLoader.get(imgUrl, ImageLoader.getImageListener(profilePicture, R.drawable.profile_default_photo,
                R.drawable.profile_default_photo));

        // Any type other than 1, such as 2 for images, takes the image branch; the unused view is
        // shrunk to 0 by 0 so it takes no room in the row.
        if (types == 1){//jika chat berupa pesan
            textView.setBackgroundResource(R.drawable.bubble_out);
            textView.setText(textViewText);
            ViewGroup.LayoutParams params = imgChat.getLayoutParams();
            params.height = 0;
            params.width = 0;
            imgChat.setLayoutParams(params);
        }else //jika chat berupa image
        {

            ViewGroup.LayoutParams params = textView.getLayoutParams();
            params.height = 0;
            params.width = 0;
            textView.setLayoutParams(params);

            imgChat.setBackgroundResource(R.drawable.bubble_out);
            Picasso.with(getApplicationContext())
                    .load(messageImageUrl)
                    .into(imgChat);
            // Click listener for image
            imgChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens PhotoViewActivity only for a non-empty URL, which for an image message
                    // is the uploaded download URL.
                    if (messageImageUrl.length() > 0) {

                            Intent i = new Intent(getApplicationContext(), PhotoViewActivity.class);
                            i.putExtra("imgUrl", messageImageUrl);
                            startActivity(i);
                    }
                }
            });
            imageCount++;
        }

        namae.setText(names);


        layout.addView(view);

    }



    //untuk memilih gambar dari kamera atau galery
    public void choiceImage(int type)
    {
        // Shows the chooser dialog; the pick is then handled by this activity's onImageFromGallery
        // or onImageFromCamera.
        FragmentManager fm = getFragmentManager();
        ImageChooseDialog imageChooseDialog = new ImageChooseDialog();
        imageChooseDialog.show(fm, "alert_dialog_cover_choose");
    }
    @Override
    public boolean onSupportNavigateUp() {
        // Sends the toolbar up arrow through onBackPressed, so both ways out lead to MainActivity.
        onBackPressed();
        return true;
    }


    @Override
    public void onImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(intent, getText(R.string.label_select_img)), GALERY_INTENT);
    }

    @Override
    public void onImageFromCamera() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture result returns under CAMERA_INTENT and is uploaded only if the returned
        // intent carries a data URI.
        startActivityForResult(intent, CAMERA_INTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        MenuItem notif = menu.findItem(R.id.menu_disable_notif);
        // The check mark mirrors the stored toggle and defaults to on when the key is missing.
        notif.setChecked(settingsfile.getBoolean("notificationBool", true));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retn = true;
        switch (item.getItemId()) {
            case R.id.menu_disable_notif:
                // Flips the stored flag: true writes false and clears the check, false writes true
                // and sets it; apply() saves in the background and the item counts as handled.
                if (settingsfile.getBoolean("notificationBool", true)) {
                    myeditor.putBoolean("notificationBool", false);
                    item.setChecked(false);
                    myeditor.apply();
                } else {
                    item.setChecked(true);
                    myeditor.putBoolean("notificationBool", true);
                    myeditor.apply();
                }
                break;

            default:
                retn = super.onOptionsItemSelected(item);
                break;
        }
        return retn;
    }

    @Override
    public void onBackPressed() {
        // Back always starts MainActivity and finishes this screen, instead of returning to the
        // screen below it.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Uploads the pick to GroupImages/<last URI path segment> and keeps the progress dialog up
        // until success or failure; the file name goes into the box as a visible marker while
        // imageChatUrl is still null.
        if (requestCode == GALERY_INTENT && resultCode == RESULT_OK && data != null) {
            mProgressDialog.setMessage("Uploading..");
            mProgressDialog.show();
            Uri uri = data.getData();
            StorageReference filePath = mStorageReference.child("GroupImages").child(uri.getLastPathSegment());
            mGroupMessageText.append(uri.getLastPathSegment());

            filePath.putFile(uri)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // imageChatUrl is set only here, on success, so a message sent before
                            // the upload ends goes out as text.
                            imageChatUrl = taskSnapshot.getDownloadUrl().toString();
                            mProgressDialog.dismiss();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // On failure imageChatUrl keeps its earlier value, which is null
                            // unless an earlier upload succeeded and nothing was sent since.
                            Toast.makeText(chat_room.this, "Failed Upload", Toast.LENGTH_SHORT).show();
                            mProgressDialog.dismiss();
                        }
                    });

        } else
            if (requestCode == CAMERA_INTENT  && resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri uri = data.getData();
                StorageReference filePath = mStorageReference.child("GroupImages").child(uri.getLastPathSegment());

                filePath.putFile(uri)
                        .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                imageChatUrl = taskSnapshot.getDownloadUrl().toString();
                                mProgressDialog.dismiss();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Toast.makeText(chat_room.this, "Failed Upload", Toast.LENGTH_SHORT).show();
                                mProgressDialog.dismiss();
                            }
                        });

            }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here and set in onResume, so the static flag is true only while a chat_room is
        // in the foreground.
        mIsInForegroundMode = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsInForegroundMode = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        root.removeEventListener(listener);
    }

    private void NotifiAllNewMessage(String pesan) {
        OkHttpClient client = new OkHttpClient();
        Random r = new Random();

        RequestBody body = new FormBody.Builder()
                .add("pesan", pesan)
                .add("nama", username)
                .build();

        Request request = new Request.Builder()
                .url("http://api.example/" + "api/v1/method/push_notification.php?random=" + r.nextInt(500))
                .post(body)
                .build();

        try {
            client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the text and sender name as form fields pesan and nama to the push-notification
     * endpoint; a random query value from 0 to 499 makes consecutive URLs usually differ.
     */
    private void doPostRequest(String pesan) throws IOException {
        OkHttpClient client = new OkHttpClient();
        Random r = new Random();

        RequestBody body = new FormBody.Builder()
                .add("pesan", pesan)
                .add("nama", username)
                .build();

        Request request = new Request.Builder()
                .url("http://api.example/" + "api/v1/method/push_notification.php?random=" + r.nextInt(500))
                .post(body)
                .build();

        // enqueue runs the call on OkHttp's own thread, so sendMessage on the UI thread does not
        // wait for the network.
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(final Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {                                           }
                });
            }

            @Override public void onResponse(Call call, final Response response) throws IOException {
                // Closing the response releases its connection; the body is never read.
                response.close();

            }
        });
    }
}
