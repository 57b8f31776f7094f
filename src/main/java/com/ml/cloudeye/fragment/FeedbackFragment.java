/*
 * Shows a feedback form with a contact field and a message field, keeps a live character counter
 * under the message, and on confirm checks both fields and posts them as a JSON body through
 * OkHttpUtils. The three view fields are assigned in onCreateView and then read by the text
 * watcher and by onClick, so they are null until the view has been built. The server reply is
 * parsed in the callback's parseNetworkResponse, and the result is reported by hopping back to the
 * UI thread. A success toast is followed by closing the screen with onBackPressed, while any other
 * outcome shows a failure toast and leaves the form open.
 */
package com.ml.cloudeye.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ml.cloudeye.R;
import com.ml.cloudeye.application.CloudEyeAPP;
import com.ml.cloudeye.utils.AppUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * A single onClick serves both the back button and the confirm button, telling them apart by view
 * id.
 */
public class FeedbackFragment extends Fragment implements View.OnClickListener {
    private EditText feedbackLayoutContactEt;
    private EditText feedbackLayoutInfoEt;
    private TextView feedbackLayoutInfoCount;
    public static final String TAG = "FeedbackFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_feedback_layout, null);
        // Both buttons are routed to this fragment's onClick rather than each getting its own
        // listener.
        v.findViewById(R.id.about_back).setOnClickListener(this);
        v.findViewById(R.id.sure).setOnClickListener(this);

        feedbackLayoutContactEt = v.findViewById(R.id.feedback_layout_contact_et);
        feedbackLayoutInfoEt = v.findViewById(R.id.feedback_layout_info_et);
        feedbackLayoutInfoCount = v.findViewById(R.id.feedback_layout_info_count);

        // The counter starts at 0/128 to match the empty field, and afterTextChanged keeps it in
        // step from then on.
        feedbackLayoutInfoCount.setText("0/128");
        // The watcher only updates the counter's text and colour and never trims input, so more
        // than 128 characters can be typed; onClick enforces the limit.
        feedbackLayoutInfoEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The count is String.length(), which counts UTF-16 units, so typing 130
                // characters shows "130/128" in red, and deleting two brings it back to "128/128"
                // in the normal colour.
                int length = s.toString().length();
                if (length > 128) {
                    feedbackLayoutInfoCount.setTextColor(getActivity().getResources().getColor(R.color.red));
                } else {
                    feedbackLayoutInfoCount.setTextColor(getActivity().getResources().getColor(R.color.font_base_color_new));
                }
                feedbackLayoutInfoCount.setText(length + "/128");
            }
        });

        return v;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // The fields are cleared after super has run because super restores the EditText contents;
        // clearing them first would let the saved text come back, so a restored form always starts
        // empty.
        super.onViewStateRestored(savedInstanceState);
        if (feedbackLayoutContactEt != null) {
            feedbackLayoutContactEt.setText("");
        }

        if (feedbackLayoutInfoEt != null) {
            feedbackLayoutInfoEt.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_back:
                getActivity().onBackPressed();
                break;
            case R.id.sure:
                // Both texts are read when the button is pressed, not cached from the watcher.
                String feedbackLayoutContactEtText = feedbackLayoutContactEt.getText().toString();
                String feedbackLayoutInfoEtText = feedbackLayoutInfoEt.getText().toString();
                // Checks run in a fixed order (contact empty, contact over 50, message empty,
                // message over 128). The first one that fails shows its toast and returns before
                // any request is built, so a 51-character contact triggers only the second toast.
                if (TextUtils.isEmpty(feedbackLayoutContactEtText)) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_leave_your_contact_information), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (feedbackLayoutContactEtText.length() > 50) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.feedback_max_50), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(feedbackLayoutInfoEtText)) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_describe_your_feedback), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (feedbackLayoutInfoEtText.length() > 128) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.feedback_max_200), Toast.LENGTH_SHORT).show();
                    return;
                }

                String url = "http://m2.feedback.example:8001//api/v1/userNote";
                // Gson turns this map into a JSON object; vendor goes out as the number 1, and
                // contactType is always "phone" whatever the user entered.
                Map<String, Object> paramsMap = new HashMap<>();
                paramsMap.put("vendor", 1);
                paramsMap.put("appVersion", AppUtil.getVersionName(getActivity()));
                paramsMap.put("contactWay", feedbackLayoutContactEtText);
                paramsMap.put("contactType", "phone");
                paramsMap.put("notes", feedbackLayoutInfoEtText);
                // postString sends the JSON text as the raw request body with a UTF-8 JSON media
                // type, and the connection timeout is 30000 ms, that is 30 seconds.
                OkHttpUtils//
                        .postString()//
                        .url(url)//
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .content(new Gson().toJson(paramsMap))//
                        .build()//
                        .connTimeOut(30000)
                        .execute(new Callback() {
                            // All handling of the reply happens here rather than in onResponse,
                            // and UI work is wrapped in runOnUiThread because this method is
                            // called on the network thread.
                            @Override
                            public Object parseNetworkResponse(final Response response, int id) throws Exception {
                                // The body can be read only once, so it is kept in result. A body
                                // that is not JSON makes the JSONObject constructor throw, and the
                                // declared throws clause passes that to the library.
                                String result = response.body().string();
                                JSONObject jsonObject = new JSONObject(result);
                                // There are three outcomes: resultCode 0 means success, any other
                                // code shows the failure toast, and a reply with no resultCode key
                                // shows the same failure toast.
                                if (jsonObject.has("resultCode")) {
                                    int resultCode = jsonObject.getInt("resultCode");
                                    if (resultCode == 0) {
                                        // The reply can arrive after the fragment has been
                                        // detached, when getActivity() would return null, so every
                                        // UI hop is skipped unless the fragment is still added.
                                        if (isAdded() && getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The toast uses the application instance rather
                                                    // than the activity, and its message is two string
                                                    // resources joined together.
                                                    Toast.makeText(CloudEyeAPP.getInstance(), CloudEyeAPP.getInstance().getResources().getString(R.string.string_feedback) + CloudEyeAPP.getInstance().getResources().getString(R.string.mail_succeed), Toast.LENGTH_SHORT).show();
                                                    // getActivity() is checked again inside the runnable,
                                                    // as the fragment can detach after the earlier check,
                                                    // and onBackPressed closes the form once the
                                                    // submission has succeeded.
                                                    if (getActivity() != null) {
                                                        getActivity().onBackPressed();
                                                    }
                                                }
                                            });
                                        }

                                    } else {
                                        if (isAdded() && getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(CloudEyeAPP.getInstance(), CloudEyeAPP.getInstance().getResources().getString(R.string.string_feedback) + CloudEyeAPP.getInstance().getResources().getString(R.string.dev_wifi_config_failed), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    if (isAdded() && getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(CloudEyeAPP.getInstance(), CloudEyeAPP.getInstance().getResources().getString(R.string.string_feedback) + CloudEyeAPP.getInstance().getResources().getString(R.string.dev_wifi_config_failed), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                                // Returning null means onResponse always receives null as its
                                // response object.
                                return null;
                            }

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                // Connection errors and timeouts show the same failure toast as a
                                // non-zero or missing resultCode.
                                if (isAdded() && getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(CloudEyeAPP.getInstance(), CloudEyeAPP.getInstance().getResources().getString(R.string.string_feedback) + CloudEyeAPP.getInstance().getResources().getString(R.string.dev_wifi_config_failed), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onResponse(Object response, int id) {
                                // onResponse has no visible effect; the outcome has already been
                                // reported in parseNetworkResponse.
                                Log.e("", "");
                            }
                        });

                break;
        }
    }
}
