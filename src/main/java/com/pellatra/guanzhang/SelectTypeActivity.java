package com.pellatra.guanzhang;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellatra.guanzhang.interfaces.HeaderBar;
import com.pellatra.guanzhang.utils.HttpRequestCallBack;
import com.pellatra.guanzhang.utils.WebUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists work categories as tappable rows and hands the chosen one back to the caller.
 */
public class SelectTypeActivity extends HeaderBar implements HttpRequestCallBack {
    private String address;
    private Intent intent;
    private JSONArray jsonArray;
    private LinearLayout select_type_linear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.intent = getIntent();
        setContentView(R.layout.select_type);
        // Class name written into the result intent, taken as given from the caller's "classUrl"
        // extra.
        this.address = this.intent.getStringExtra("classUrl");
        this.select_type_linear = (LinearLayout) findViewById(R.id.select_type_linear);
        init();
        TextView titleMsg = (TextView) findViewById(R.id.title);
        titleMsg.setText("类别");
        leftAreaSetShow("true");
        resultOnClick();
        selectType();
    }

    private void resultOnClick() {
        this.backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectTypeActivity.this.finish();
            }
        });
    }

    @Override
    public void httpCallBack(String result, String whichRequest) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Cached process-wide, so later openings build the list without a network call. A
            // reply without a "result" array is only logged and leaves the list empty; an empty
            // array leaves it empty too, without fetching again.
            SystemParam.WORKS_TYPE_JSON = jsonObject.getJSONArray("result");
            this.jsonArray = SystemParam.WORKS_TYPE_JSON;
            if (this.jsonArray.length() > 0) {
                selectType();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one row per cached category. Runs from onCreate and again after a fetch that brought
     * categories; the fetch path returns before adding rows, so rows are not added twice.
     */
    private void selectType() {
        try {
            if (this.jsonArray != null && this.jsonArray.length() > 0) {
                this.jsonArray = SystemParam.WORKS_TYPE_JSON;
            } else {
                this.jsonArray = SystemParam.WORKS_TYPE_JSON;
            }
            // Categories not loaded yet: fetch them, httpCallBack builds the list afterwards
            if (this.jsonArray.length() == 0) {
                WebUtils web = new WebUtils(this, null);
                web.execute(Constant.URL_GOODS_TYPE, "GET");
                return;
            }
            for (int i = 0; i < this.jsonArray.length(); i++) {
                TextView textView = new TextView(this);
                final JSONObject o = (JSONObject) this.jsonArray.get(i);
                // Full width, 120 px tall.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120);
                textView.setText(o.getString("name"));
                textView.setTextSize(16.0f);
                textView.setTextColor(getResources().getColor(R.color.grayFont));
                textView.setPadding(40, 0, 40, 0);
                textView.setBackgroundColor(getResources().getColor(R.color.white));
                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                layoutParams.setMargins(0, 0, 0, 10);
                textView.setLayoutParams(layoutParams);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent();
                            intent.setClassName(SelectTypeActivity.this, SelectTypeActivity.this.address);
                            intent.putExtra("name", o.getString("name"));
                            intent.putExtra("code", o.getString("code"));
                            // Callers must check result code TYPE_RESULT, not RESULT_OK; the extras are
                            // "name" and "code".
                            SelectTypeActivity.this.setResult(Constant.TYPE_RESULT, intent);
                            SelectTypeActivity.this.finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                this.select_type_linear.addView(textView);
                // The container shows only once a row exists.
                this.select_type_linear.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
