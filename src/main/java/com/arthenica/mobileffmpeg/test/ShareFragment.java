/*
 * Inflates fragment_share and wires its four buttons to outgoing intents: a store page for rating
 * with a browser fallback, a plain-text share chooser, a feedback email draft, and a privacy
 * policy page. Each button only launches another app; nothing comes back to this fragment.
 */
package com.arthenica.mobileffmpeg.test;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.add.subtitle.R;

public class ShareFragment extends Fragment{
    public Intent shareIntent;
    public Button evaluateButton;
    public Button shareButton;
    public Button privacyButton;
    public Button sendEmailButton;
    /**
     * Evaluated whenever an instance is constructed, from the external storage root.
     */
    public String outputDirectory = Environment.getExternalStorageDirectory().getPath() + "/add_subtitle";
    /**
     * Public no-argument constructor, which the fragment manager needs to re-create the fragment
     * after process death.
     */
    public ShareFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_share, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getView()!=null){
            // Each lookup assumes the id exists in fragment_share; a missing one leaves the field
            // null and its setOnClickListener call below throws.
            evaluateButton = getView().findViewById(R.id.evaluate);
            shareButton = getView().findViewById(R.id.share);
            sendEmailButton = getView().findViewById(R.id.sendEmail);
            privacyButton = getView().findViewById(R.id.privacy);
            evaluateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // setPackage below limits resolution of this market link to the Play Store
                        // app.
                        String tempUri = "market://details?id=com.add.subtitle";
                        intent.setData(Uri.parse(tempUri));
                        intent.setPackage("com.android.vending");
                        // Starts the store in its own task rather than on top of this one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // resolveActivity returns null when no installed app can handle the
                        // intent, which selects the web page fallback; if that also resolves to
                        // nothing, the tap does nothing.
                        if(intent.resolveActivity(getActivity().getPackageManager()) != null)
                            startActivity(intent);
                        else {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            String browserUri = "https://play.google.com/store/apps/details?id=com.add.subtitle";
                            browserIntent.setData(Uri.parse(browserUri));
                            if(browserIntent.resolveActivity(getActivity().getPackageManager()) != null)
                                startActivity(browserIntent);
                        }
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new intent per tap, kept in the field; the chooser lists apps accepting
                    // text/plain and is titled with the same text that is shared.
                    shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareValue));
                    shareIntent.setType("text/plain");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.shareValue)));
                }
            });
            sendEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_SENDTO with a mailto URI narrows the chooser to email apps; the
                    // recipient comes from the URI, and the CC list goes in as a String array.
                    Uri uri = Uri.parse("mailto:feedback@mail.example");
                    String[] email = {"copy@mail.example"};
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    // set CC address
                    intent.putExtra(Intent.EXTRA_CC, email);
                    // set mail subject
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.issue_feedback));
                    // set mail body
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.send_email));
                    startActivity(Intent.createChooser(intent, getString(R.string.email_type)));
                }
            });
            privacyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri privacyUri = Uri.parse("https://privacy.example/policy");
                    Intent policyIntent = new Intent(Intent.ACTION_VIEW, privacyUri);
                    // Opens the policy page in whatever app handles this https view.
                    startActivity(policyIntent);
                }
            });
        }
    }
}
