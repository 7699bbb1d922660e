/*
 * Dialog fragment that lists the picture sources from the image_sources array and passes the
 * tapped choice to the hosting activity through AlertPositiveListener.
 */
package ru.pelnelia.chelseadailynewsapp.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import ru.pelnelia.chelseadailynewsapp.R;

//asks whether the picture comes from the gallery or the camera, and tells the hosting activity
public class ImageChooseDialog extends DialogFragment {

    public interface AlertPositiveListener {
        void onImageFromGallery();

        void onImageFromCamera();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setItems(R.array.image_sources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity is cast on every click, so the host activity must implement
                        // AlertPositiveListener or the tap throws ClassCastException.
                        AlertPositiveListener listener = (AlertPositiveListener) getActivity();
                        // Index 0 means the gallery, and every other index goes to the camera, so
                        // the order of the image_sources array must match.
                        if (which == 0) {
                            listener.onImageFromGallery();
                        } else {
                            listener.onImageFromCamera();
                        }
                    }
                })
                .create();
    }
}
