/*
 * Robolectric tests that drive chat_room end to end against an in-memory Firebase database and
 * storage and a local HTTP server on port 80. Each test opens one or more chat screens through
 * open, which first writes the account name and photo into App's account preferences. The test
 * then clicks, types or feeds activity results, and calls settle so that posted database callbacks
 * and background image or push work can finish. The database tree and the pushes list live for the
 * whole process, so each test uses its own room name to keep its messages apart. serve must start
 * the server before any test, because it answers both push requests and avatar downloads.
 */
package ru.pelnelia.chelseadailynewsapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.pelnelia.chelseadailynewsapp.app.App;
import ru.pelnelia.chelseadailynewsapp.chat.chat_room;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {

    /**
     * This points at the local server on port 80, which answers any path with the PHOTO bytes, so
     * this avatar always loads.
     */
    static final String AVATAR = "http://localhost/avatar.png";
    /**
     * The path is resolved against the working directory, so the tests must run from the module
     * folder for this image to be found.
     */
    static final File PHOTO = new File("src/main/res/drawable/ic_send_button.png").getAbsoluteFile();
    /**
     * A copy-on-write list because the server thread adds to it while the test thread reads it.
     */
    static final List<String> pushes = new CopyOnWriteArrayList<>();

    // the push-notification API and a sender's photo, on this machine
    @BeforeClass
    public static void serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        // One handler serves every path. It records the request body as a push and replies with
        // the photo, so a push POST and an image GET get the same response.
        server.createContext("/", exchange -> {
            // A GET has an empty body, so each avatar download adds an empty string to pushes; the
            // tests only use contains, so those entries do no harm.
            pushes.add(new String(exchange.getRequestBody().readAllBytes()));
            byte[] photo = Files.readAllBytes(PHOTO.toPath());
            exchange.sendResponseHeaders(200, photo.length);
            exchange.getResponseBody().write(photo);
            exchange.close();
        });
        server.start();
    }

    static ActivityController<chat_room> open(String room, String fullname, String photoUrl) {
        // commit writes synchronously rather than later, so the name and photo are stored before
        // the activity below is created.
        App.getInstance().getSharedPreferences(App.ACCOUNT_FILE_NAME, Activity.MODE_PRIVATE).edit()
                .putString("fullname", fullname).putString("photoUrl", photoUrl).commit();
        ActivityController<chat_room> chat = Robolectric.buildActivity(chat_room.class,
                new Intent().putExtra("room_name", room)).setup();
        // Running the posted main-thread tasks delivers the onChildAdded calls that the database
        // queued for the room's stored messages.
        shadowOf(getMainLooper()).idle();
        return chat;
    }

    static chat_room open(String room, String fullname) {
        return open(room, fullname, AVATAR).get();
    }

    /**
     * Thirty rounds of a 50 ms real sleep plus 50 ms of looper time, about 1.5 seconds, give
     * background threads time to finish and their main-thread results time to run; anything slower
     * is missed.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * This listens on the room with no limit, so stored receives every message map in key order,
     * which is push order. Existing children are delivered as well once the looper runs.
     */
    static List<Map<?, ?>> watch(String room) {
        final List<Map<?, ?>> stored = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference().child(room).addChildEventListener(new ChildEventListener() {
            // Each value is a map of the message fields. Integers come back as Long, which is why
            // type is compared with 2L.
            public void onChildAdded(DataSnapshot snapshot, String previous) { stored.add((Map<?, ?>) snapshot.getValue()); }
            public void onChildChanged(DataSnapshot snapshot, String previous) { }
            public void onChildRemoved(DataSnapshot snapshot) { }
            public void onChildMoved(DataSnapshot snapshot, String previous) { }
            public void onCancelled(DatabaseError error) { }
        });
        return stored;
    }

    static View item(Activity chat, int index, int id) {
        // This assumes layout1 holds one child view per message in arrival order, so index 0 is
        // the oldest message shown.
        return ((ViewGroup) chat.findViewById(R.id.layout1)).getChildAt(index).findViewById(id);
    }

    static void send(chat_room chat) throws InterruptedException {
        chat.findViewById(R.id.sendGroupMessage).performClick();
        // The sent message comes back only through a posted database callback, so the wait is
        // needed before the layout is checked.
        settle();
    }

    /**
     * The upload button starts a chooser for a result, and the test answers it with the given
     * file's Uri. It returns the wrapped inner intent so that callers can check it is a gallery
     * pick.
     */
    static Intent pickPhoto(chat_room chat, File photo) {
        chat.findViewById(R.id.uploadImageBtn).performClick();
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        // receiveResult hands the result straight to onActivityResult, as if the user had picked
        // the file.
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static void choose(chat_room chat, int which) {
        chat.choiceImage(0);
        // Idling lets the fragment transaction commit; without it findFragmentByTag returns null.
        shadowOf(getMainLooper()).idle();
        // The dialog is looked up by the tag chat_room shows it under, so this string must stay in
        // step with that tag.
        DialogFragment dialog = (DialogFragment) chat.getFragmentManager().findFragmentByTag("alert_dialog_cover_choose");
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, which, which);
    }

    @Test
    public void startOpensTheGroupChat() {
        assertNotNull(App.getInstance());
        Intent launch = App.getInstance().getPackageManager().getLaunchIntentForPackage(App.getInstance().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        main.findViewById(R.id.openChat).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(chat_room.class.getName(), chat.getComponent().getClassName());
        assertEquals("chelsea", chat.getStringExtra("room_name"));
    }

    @Test
    public void openingShowsTheLast100Messages() {
        DatabaseReference room = FirebaseDatabase.getInstance().getReference().child("history");
        // This writes 101 messages, m0 to m100. The screen is expected to show only the last 100,
        // so m0 is left out and the first item shown is m1.
        for (int n = 0; n <= 100; n++) {
            room.push().updateChildren(Map.of("imageChatUrl", "null", "imgUrl", AVATAR, "msg", "m" + n, "name", "Ann", "type", 1));
        }
        chat_room chat = open("history", "Bob");
        assertEquals("Chelsea Group Chat", chat.getSupportActionBar().getTitle());
        SharedPreferences settings = chat.getSharedPreferences(chat_room.PREFERENCES_FILE_NAME, Activity.MODE_PRIVATE);
        // Opening a room is expected to store check as the string "true" and to turn notifications
        // on by default.
        assertEquals("true", settings.getString("check", null));
        assertTrue(settings.getBoolean("notificationBool", false));
        assertEquals(100, ((ViewGroup) chat.findViewById(R.id.layout1)).getChildCount());
        assertEquals("m1", ((TextView) item(chat, 0, R.id.chat_item_text)).getText().toString());
        assertEquals("Ann", ((TextView) item(chat, 99, R.id.chat_name_text)).getText().toString());
    }

    @Test
    public void onlySignedInUsersGetTheMessageForm() {
        assertEquals(View.VISIBLE, open("members", "Bob").findViewById(R.id.commentFormContainer).getVisibility());
        // An empty name counts as not signed in: the form is hidden and an alert explains why.
        assertEquals(View.GONE, open("members", "").findViewById(R.id.commentFormContainer).getVisibility());
        TextView alert = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Only registered users can send group messages..!", alert.getText().toString());
    }

    @Test
    public void aTextReachesEveryScreenAndThePushApi() throws Exception {
        List<Map<?, ?>> stored = watch("send");
        // Two screens on the same room show that a send from one reaches the other through the
        // database listener.
        chat_room chat = open("send", "Bob"), other = open("send", "Ann");
        EditText text = chat.findViewById(R.id.chatRoomText);
        text.setText("hello");
        chat.findViewById(R.id.sendGroupMessage).performClick();
        // The field is already empty before settle runs, so clearing it does not wait for the
        // database.
        assertEquals("", text.getText().toString());
        text.setText("again");
        // Pressing Enter in the text field sends the message too, just like the button.
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
        // Both messages are stored with type 1 for text and the literal string "null" as
        // imageChatUrl. The maps print in key order because snapshots copy maps into TreeMaps.
        assertEquals("[{imageChatUrl=null, imgUrl=" + AVATAR + ", msg=hello, name=Bob, type=1}, "
                + "{imageChatUrl=null, imgUrl=" + AVATAR + ", msg=again, name=Bob, type=1}]", stored.toString());
        assertEquals(2, ((ViewGroup) other.findViewById(R.id.layout1)).getChildCount());
        assertEquals("again", ((TextView) item(other, 1, R.id.chat_item_text)).getText().toString());
        // The push API receives a form body with the message text and the sender's name.
        assertTrue(pushes.contains("pesan=hello&nama=Bob"));
    }

    @Test
    public void aPickedPhotoIsUploadedAndSentAsAPicture() throws Exception {
        List<Map<?, ?>> stored = watch("photos");
        chat_room chat = open("photos", "Bob");
        // Answering the chooser with a file starts the upload at once.
        assertEquals(Intent.ACTION_PICK, pickPhoto(chat, PHOTO).getAction());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog shows while the upload runs and is expected to close once it
        // succeeds or fails.
        assertTrue(progress.isShowing());
        settle();
        assertFalse(progress.isShowing());
        File copy = new File(chat.getFilesDir(), "storage/GroupImages/ic_send_button.png");
        // After the upload the text field holds the file name, and sending then makes a picture
        // message.
        assertEquals("ic_send_button.png", ((EditText) chat.findViewById(R.id.chatRoomText)).getText().toString());
        send(chat);
        // type 2 marks a picture, and the msg text is the sender's name followed by " send a
        // photo.".
        assertEquals(2L, stored.get(0).get("type"));
        assertEquals(Uri.fromFile(copy).toString(), stored.get(0).get("imageChatUrl"));
        assertEquals("Bob send a photo.", stored.get(0).get("msg"));
        // A picture message shrinks its text view to width 0 and shows imageChat instead.
        assertEquals(0, item(chat, 0, R.id.chat_item_text).getLayoutParams().width);
        assertNotNull(((ImageView) item(chat, 0, R.id.imageChat)).getDrawable());

        // A file that does not exist makes the copy fail. That is expected to show exactly one
        // toast and leave the progress dialog closed.
        pickPhoto(chat, new File(chat.getFilesDir(), "missing.png"));
        settle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(progress.isShowing());
    }

    @Test
    public void tappingAPictureOpensItInPhotoView() throws Exception {
        chat_room chat = open("view", "Bob");
        pickPhoto(chat, PHOTO);
        settle();
        send(chat);
        item(chat, 0, R.id.imageChat).performClick();
        // Tapping the picture starts PhotoViewActivity and passes the stored file address in
        // imgUrl.
        Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), view.getComponent().getClassName());
        assertTrue(view.getStringExtra("imgUrl").endsWith("/storage/GroupImages/ic_send_button.png"));
        PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class, view).setup().get();
        // Picasso loads the file off the main thread, so settle runs before the drawable is
        // checked.
        settle();
        assertNotNull(((ImageView) photo.findViewById(R.id.photoView)).getDrawable());
    }

    @Test
    public void thePictureSourceChoiceReachesGalleryAndCamera() throws Exception {
        List<Map<?, ?>> stored = watch("camera");
        chat_room chat = open("camera", "Bob");
        choose(chat, 0);
        // Item 0 leads to a chooser wrapping ACTION_PICK, the same as the upload button.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        choose(chat, 1);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A camera result with no data comes first, and the screen must not crash on it. The
        // result that carries data then uploads PHOTO, so sending yields a picture message.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(PHOTO)));
        settle();
        send(chat);
        assertEquals(2L, stored.get(0).get("type"));
    }

    @Test
    public void theMenuSwitchesGroupNotifications() {
        chat_room chat = open("menu", "Bob");
        MenuItem item = ((Toolbar) chat.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.menu_disable_notif);
        SharedPreferences settings = chat.getSharedPreferences(chat_room.PREFERENCES_FILE_NAME, Activity.MODE_PRIVATE);
        assertTrue(item.isChecked());
        // Each selection toggles both the checkbox and the stored notificationBool.
        chat.onOptionsItemSelected(item);
        assertFalse(item.isChecked() || settings.getBoolean("notificationBool", true));
        chat.onOptionsItemSelected(item);
        assertTrue(item.isChecked() && settings.getBoolean("notificationBool", false));
    }

    @Test
    public void upAndBackLeaveForTheStart() throws Exception {
        ActivityController<chat_room> left = open("leave", "Bob", AVATAR);
        chat_room chat = left.get();
        // Both Up and Back start MainActivity, and Back also finishes the chat.
        shadowOf(chat).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        chat.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertTrue(chat.isFinishing());
        // After destroy the old screen must no longer be listening. A message sent from a fresh
        // screen in the same room therefore leaves its layout empty.
        left.destroy();
        send(open("leave", "Bob"));
        assertEquals(0, ((ViewGroup) chat.findViewById(R.id.layout1)).getChildCount());
    }

    @Test
    public void foregroundOnlyWhileResumed() {
        ActivityController<chat_room> chat = open("foreground", "Bob", AVATAR);
        // isInForeground is a static flag shared by all chat_room instances. It is true after
        // resume and false after pause.
        assertTrue(chat_room.isInForeground());
        chat.pause();
        assertFalse(chat_room.isInForeground());
    }

    @Test
    public void avatarsShowTheSendersPhotoOrTheDefault() throws Exception {
        chat_room chat = open("avatars", "Bob");
        send(chat);
        // Nothing listens on port 1 of localhost, so Ann's avatar fails to load and the default
        // profile picture is expected instead.
        chat_room other = open("avatars", "Ann", "http://localhost:1/nobody.png").get();
        send(other);
        settle();
        ImageView bob = (ImageView) item(other, 0, R.id.chat_img_picture), ann = (ImageView) item(other, 1, R.id.chat_img_picture);
        // Bob's avatar comes from the local server, which returns the PHOTO image, and the test
        // expects that image to load with an intrinsic height of 48.
        assertEquals(48, bob.getDrawable().getIntrinsicHeight());
        assertEquals(R.drawable.profile_default_photo, shadowOf(ann.getDrawable()).getCreatedFromResId());
    }
}
