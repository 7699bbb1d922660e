/*
 * Full-screen viewer in which Picasso loads the image address from the "imgUrl" extra into the
 * single ImageView; the chat opens it when a sent picture is tapped.
 */
package ru.pelnelia.chelseadailynewsapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class PhotoViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        Picasso.with(this)
                .load(getIntent().getStringExtra("imgUrl"))
                .into((ImageView) findViewById(R.id.photoView));
    }
}
