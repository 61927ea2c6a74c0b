/*
 * Builds the settings and about screen: a version header, a legend dialog, map-type buttons, and
 * buttons that hand off to email, the browser, sharing, the store and a privacy page through
 * intents. While attached it listens to the default SharedPreferences and forwards each changed
 * key to the host; it registers in onAttach and unregisters in onDetach. All host traffic goes
 * through mListener, which is set only when the attaching context implements
 * OnFragmentSettingsListener, and the map-type section is set up only when such a host exists. The
 * NestedScrollView's position is reported to the host as top or not top, and the same view is
 * handed over when the fragment becomes visible.
 */
package com.welderel.app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.ShareCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welderel.app.MainApplication;
import com.welderel.app.R;
import com.welderel.app.interfaces.OnFragmentSettingsListener;
import com.welderel.app.models.Constants;

/**
 * SettingsFragment
 */
public class SettingsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = "TAG_SETTINGS";

    /**
     * Host callback; null when detached or when the host lacks the interface, and every use in
     * this class except the map-type click handlers checks for that.
     */
    private OnFragmentSettingsListener mListener;
    /**
     * Inflated layout cached for reuse by later onCreateView calls.
     */
    private View mView;
    /**
     * Null if the layout has no view with this id; onViewCreated skips the scroll listener then,
     * and setUserVisibleHint passes whatever this holds to the host.
     */
    private NestedScrollView mNestedScrollView;

    public SettingsFragment() {
        // Required empty public constructor
    }

    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface is accepted; the listener-guarded parts of the screen just
        // stay inactive.
        if (context instanceof OnFragmentSettingsListener) {
            mListener = (OnFragmentSettingsListener)context;
        }

        // register the settings change
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Registered here and removed in onDetach, so preference changes reach
        // onSharedPreferenceChanged only while the fragment is attached.
        settings.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        // unregister the settings change
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Must mirror the registration in onAttach; an extra registration would leave this
        // fragment listening after it is gone.
        settings.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated once; onViewCreated still sets listeners and texts again each
        // time the view is shown.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_settings, container, false);
        }
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNestedScrollView = (NestedScrollView) view.findViewById(R.id.nestedScrollView);

        if (mNestedScrollView != null) {
            mNestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                    // Every scroll event reports one of the two states, not only crossings of the
                    // top: scrolling from 0 to 10 and then to 20 sends not-top twice, and coming
                    // back to 0 sends top.
                    if (scrollY <= 0) {
                        if (mListener != null) {
                            mListener.onFragmentSettingsScrollViewPositionTop(mNestedScrollView);
                        }
                    }
                    else {
                        if (mListener != null) {
                            mListener.onFragmentSettingsScrollViewPositionNotTop(mNestedScrollView);
                        }
                    }
                }
            });
        }

        // 1. App Header
        String appName = getContext().getPackageName();
        String appVersion = null;
        try {
            // The version name of this app's own package; GET_META_DATA only asks for extra
            // metadata, not for versionName.
            appVersion = getContext().getPackageManager().getPackageInfo(appName, PackageManager.GET_META_DATA).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            // nothing
        }
        // A failed lookup or a missing versionName both leave an empty string, so the caption
        // shows the version label followed by a space.
        if (appVersion == null) {
            appVersion = "";
        }
        ImageView imageViewAppLogo = (ImageView) view.findViewById(R.id.imageViewAppLogo);
        imageViewAppLogo.setImageResource(R.mipmap.ic_launcher);

        TextView textViewAppCaption1 = (TextView) view.findViewById(R.id.textViewAppCaption1);
        textViewAppCaption1.setText(getString(R.string.settings_version) + " " + appVersion);

        // 2. Legend
        final Button buttonLegend = (Button) view.findViewById(R.id.buttonLegend);
        buttonLegend.setText(getString(R.string.settings_legend));
        buttonLegend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                // An android.resource URI pointing at the drawable named legend in this package;
                // the ImageView loaded from it becomes the whole dialog body.
                final Uri imageUri = Uri.parse("android.resource://" + getContext().getPackageName() + "/drawable/legend");
                ImageView image = new ImageView(getContext());
                image.setImageURI(imageUri);
                alertDialog.setView(image);
                alertDialog.setPositiveButton(getString(R.string.settings_legend_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The close button only cancels the dialog; nothing else changes.
                        dialog.cancel();
                    }
                });
                alertDialog.show();
            }
        });

        // 3. Map types
        final Button buttonTypeDay = (Button) view.findViewById(R.id.buttonTypeDay);
        final Button buttonTypeFare = (Button) view.findViewById(R.id.buttonTypeFare);
        final Button buttonTypeAlternative = (Button) view.findViewById(R.id.buttonTypeAlternative);
        final TextView textViewMapType = (TextView) view.findViewById(R.id.textViewMapType);
        // Hidden up front; with no host the block below is skipped, so the label stays hidden
        // while the three buttons keep their layout visibility and get no click handlers.
        textViewMapType.setVisibility(View.GONE);

        if (mListener != null) {
            // Each map type's availability is asked of the host; this fragment keeps no state
            // about it.
            boolean typeDayAvailable = mListener.onFragmentSettingsIsMapTypeAvailable(Constants.MAP_NORMAL);
            boolean typeFareAvailable = mListener.onFragmentSettingsIsMapTypeAvailable(Constants.MAP_FARE);
            boolean typeAlternativeAvailable = mListener.onFragmentSettingsIsMapTypeAvailable(Constants.MAP_ALTERNATIVE);

            // The picker appears only when a fare or an alternative map exists; a day map alone is
            // not enough. For example, day true with the other two false hides everything, while
            // day false with fare true shows the label and only the fare button.
            if (typeFareAvailable || typeAlternativeAvailable) {
                // there are more than 1 types!!!
                textViewMapType.setVisibility(View.VISIBLE);

                if (typeDayAvailable) {
                    buttonTypeDay.setVisibility(View.VISIBLE);
                    buttonTypeDay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tells the host which type was picked; the host applies it.
                            mListener.onFragmentSettingsMapTypeChanged(Constants.MAP_NORMAL);
                        }
                    });
                }
                else {
                    buttonTypeDay.setVisibility(View.GONE);
                }

                if (typeFareAvailable) {
                    buttonTypeFare.setVisibility(View.VISIBLE);
                    buttonTypeFare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mListener.onFragmentSettingsMapTypeChanged(Constants.MAP_FARE);
                        }
                    });
                }
                else {
                    buttonTypeFare.setVisibility(View.GONE);
                }

                if (typeAlternativeAvailable) {
                    buttonTypeAlternative.setVisibility(View.VISIBLE);
                    buttonTypeAlternative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mListener.onFragmentSettingsMapTypeChanged(Constants.MAP_ALTERNATIVE);
                        }
                    });
                }
                else {
                    buttonTypeAlternative.setVisibility(View.GONE);
                }
            }
            else {
                // hide them!!!
                textViewMapType.setVisibility(View.GONE);
                buttonTypeDay.setVisibility(View.GONE);
                buttonTypeFare.setVisibility(View.GONE);
                buttonTypeAlternative.setVisibility(View.GONE);
            }
        }

        // 3. App specific functions
        final String versionName = appVersion;
        Button buttonEmail = (Button) view.findViewById(R.id.buttonEmail);
        buttonEmail.setText(getString(R.string.settings_email));
        buttonEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // --------------
                // E-mail
                // --------------
                String emailto = getString(R.string.settings_email_email);
                String subject = getString(R.string.settings_email_subject);
                String text = "";
                // Blank lines leave room for the user's message above the separator and the
                // diagnostic block.
                text += "\n\n\n\n\n";
                text += "--------------------------------";
                text += getString(R.string.settings_email_text);
                text += "\n App: " + appName;
                text += "\n App version: " + versionName;
                // Kernel version from the os.version system property, followed by the build's
                // incremental value in parentheses.
                text += "\n OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
                text += "\n OS API Level: " + android.os.Build.VERSION.SDK_INT;
                text += "\n Device: " + android.os.Build.DEVICE;
                text += "\n Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";

                // Use ShareCompat library find user preferred app and as fallback also dialog asking to select email client
                String chooserTitle = getString(R.string.settings_email_chooser);
                String [] recipients = {emailto};
                // ShareCompat builds a plain-text send intent with recipient, subject and body;
                // startChooser shows the app picker titled with chooserTitle.
                ShareCompat.IntentBuilder.from(getActivity())
                        .setType("text/plain")
                        .setEmailTo(recipients)
                        .setSubject(subject)
                        .setText(text)
                        .setChooserTitle(chooserTitle)
                        .startChooser();
            }
        });

        // --------------
        // Web
        // --------------
        Button buttonWeb = (Button) view.findViewById(R.id.buttonWeb);
        buttonWeb.setText(getString(R.string.settings_web));
        buttonWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String urlWeb = getString(R.string.settings_web_url);
                // ACTION_VIEW on the URL from resources lets the user's default handler, normally
                // a browser, open it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(urlWeb));
                startActivity(i);
            }
        });
        // --------------
        // Share
        // --------------
        Button buttonShare = (Button) view.findViewById(R.id.buttonShare);
        buttonShare.setText(getString(R.string.settings_share));
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String subject = getString(R.string.settings_share_subject);
                String text = getString(R.string.settings_share_body);
                String title = getString(R.string.settings_share_chooser);

                // Two store links are appended after the localized share text, each preceded by a
                // blank line.
                text += "\n\n" + "https://play.google.com/store/apps/dev?id=DEVELOPER_ID";
                text += "\n\n" + "https://itunes.apple.com/app/example-app/idAPP_ID?mt=8";

                ShareCompat.IntentBuilder.from(getActivity())
                        .setType("text/plain")
                        .setSubject(subject)
                        .setText(text)
                        .setChooserTitle(title)
                        .startChooser();
            }
        });
        // --------------
        // Rate
        // --------------
        Button buttonRate = (Button) view.findViewById(R.id.buttonRate);
        buttonRate.setText(getString(R.string.settings_rate));
        buttonRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A market URI built from this package's name; if no app can open it,
                // ActivityNotFoundException is caught and a toast is shown instead.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), " unable to find market app", Toast.LENGTH_LONG).show();
                }
            }
        });
        // --------------
        // Privacy
        // --------------
        Button buttonPrivacy = (Button) view.findViewById(R.id.buttonPrivacy);
        buttonPrivacy.setText(getString(R.string.settings_privacy));
        buttonPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String urlWeb = getString(R.string.settings_web_privacy);
                // Opens the privacy URL from resources the same way as the web button.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(urlWeb));
                startActivity(i);
            }
        });

        // On a first creation nothing is reported here; only a fragment rebuilt from saved state
        // tells its host that it is visible.
        if (savedInstanceState != null) {
            // simulate view visibility after the app starts
            setUserVisibleHint(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainApplication app = (MainApplication) getActivity().getApplication();
        // Recorded on every resume under the name "Settings".
        app.trackScreen("Settings");
    }

    /**
     * Called when a fragment will be displayed and will not be, respectively, displayed.
     *
     * @param isVisibleToUser True if this fragment's UI is currently visible to the user (default),
     * false if it is not.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only becoming visible is reported, and the host gets the scroll view, not the whole
        // fragment view.
        if (isVisibleToUser) {
            // The fragment became visible
            if (mListener != null) {
                mListener.onFragmentCommonBecameVisible(mNestedScrollView);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (mListener != null) {
            // Only the changed key is forwarded, not its new value, and only while a host is
            // attached.
            mListener.onFragmentSettingsConfigurationsChanged(key);
        }
    }
}
