/*
 * Start screen whose only action is a button that opens the group chat activity for the room named
 * "chelsea".
 */
package ru.pelnelia.chelseadailynewsapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ru.pelnelia.chelseadailynewsapp.chat.chat_room;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.openChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, chat_room.class);
                // startOpensTheGroupChat asserts this exact extra key and value, so renaming
                // either one breaks that test.
                intent.putExtra("room_name", "chelsea");
                startActivity(intent);
            }
        });
    }
}
