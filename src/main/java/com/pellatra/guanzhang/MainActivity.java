/*
 * Runs the login screen: if stored preferences already mark the user as logged in, it opens
 * TabActivity and closes itself; otherwise it sets up the input fields, a mode toggle, a
 * code-request link and an agreement line with two clickable links. Requests go out through
 * WebUtils, which reports back into httpCallBack, tagged "login" or "sendCode". loginType is the
 * state these methods share: mobileLogin switches it between 1 (account and password) and 2
 * (mobile number and SMS code), and login sends it with the credentials. A successful login saves
 * the user's id and login name, then opens TabActivity.
 */
package com.pellatra.guanzhang;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.pellatra.guanzhang.bean.JsonResponse;
import com.pellatra.guanzhang.bean.TicketEmploy;
import com.pellatra.guanzhang.interfaces.WebHeaderBar;
import com.pellatra.guanzhang.utils.HttpRequestCallBack;
import com.pellatra.guanzhang.utils.JsonUtils;
import com.pellatra.guanzhang.utils.SharedPreferencesUtils;
import com.pellatra.guanzhang.utils.StringUtils;
import com.pellatra.guanzhang.utils.ToastUtils;
import com.pellatra.guanzhang.utils.WebUtils;
import com.pellatra.guanzhang.view.PellaTraEditText;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * <code>#登录界面</code>
 */
public class MainActivity extends WebHeaderBar implements View.OnClickListener,
		Handler.Callback, HttpRequestCallBack {

	/**
	 * Runs the SMS countdown; mobileLogin clears its queue, so switching modes stops a countdown
	 * that is still running.
	 */
	private Handler xhandler;
	private Button btnLogin;
	private CheckBox tycb;
	private TextView dxmmdl;
	private TextView hqyzm;
	private PellaTraEditText loginUserNameId;
	private PellaTraEditText loginPwdId;
	public static ProgressDialog dialog;// 全局
	private TextView tyview;
	/**
	 * 1 means account and password, 2 means mobile number and code; onCreate starts it at 1 and
	 * only mobileLogin changes it.
	 */
	private int loginType;
	private static final int MSG_SET_TAGS = 1002;

	/**
	 * Receives the tag set posted by setTag; handleMessage only logs the message code it was
	 * given.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.i("HttpErrorRecieveDemo", "Unhandled msg - " + msg.what);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loginType = 1;
		setContentView(R.layout.activity_main);
		
		// 如果已登陆则直接跳转至首页
		SharedPreferencesUtils share = new SharedPreferencesUtils(this);
		// The activity finishes after starting TabActivity, so pressing back there does not return
		// to the login screen.
		if (share.isLogined()) {
			Intent i = new Intent();
			i.setClass(this, TabActivity.class);
			startActivityForResult(i, 0);
			finish();
		} else {
			confirmXieyi();
			loginUserNameId = (PellaTraEditText) findViewById(R.id.login_user_name_id);
			loginUserNameId.rightClear();//手机号，用户名默认显示右侧清除图标
			loginPwdId = (PellaTraEditText) findViewById(R.id.login_pwd_id);
			loginPwdId.passwordToggle();//登录密码，默认显示右侧可点击小眼睛图标；
			hqyzm = (TextView) findViewById(R.id.hqyzm);
			// Hidden because the screen starts in mode 1, where no SMS code is requested.
			hqyzm.setVisibility(View.INVISIBLE);
			hqyzm.setOnClickListener(this);
			dxmmdl = (TextView) findViewById(R.id.dxmmdl);
			dxmmdl.setOnClickListener(this);
			xhandler = new Handler();
			setCompoundDrawablePadding();
			btnLogin = (Button) findViewById(R.id.btn_login);
			btnLogin.setOnClickListener(this);
			tyview = (TextView) findViewById(R.id.tyview);
			tycb = (CheckBox) findViewById(R.id.ty_cb);

			// 协议超级连接
			SpannableStringBuilder style = new SpannableStringBuilder();

			style.append("我已阅读并同意《服务协议》和《隐私政策》");
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Intent i = new Intent();
					i.setClass(MainActivity.this, NewWebView.class);
					i.putExtra("SourceUrl",
							Constant.URL_FWXY);
					MainActivity.this.startActivityForResult(i, 0);
				}

			};
			ClickableSpan clickableSpan2 = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Intent i = new Intent();
					i.setClass(MainActivity.this, NewWebView.class);
					i.putExtra("SourceUrl",
							Constant.URL_YSZC);
					MainActivity.this.startActivityForResult(i, 0);
				}

			};
			// Offsets count characters of the text above: 8 to 12 covers the four characters
			// inside the first pair of brackets and 15 to 19 those inside the second, so only the
			// two titles are clickable and coloured; changing the text means changing these
			// offsets.
			style.setSpan(clickableSpan, 8, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.setSpan(clickableSpan2, 15, 19,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tyview.setText(style);
			ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
					Color.parseColor("#4169E1"));
			ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(
					Color.parseColor("#4169E1"));
			style.setSpan(foregroundColorSpan, 8, 12,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.setSpan(foregroundColorSpan1, 15, 19,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// ClickableSpan only receives taps when LinkMovementMethod is set; the text is set
			// again so the colour spans added after the first setText are shown.
			tyview.setMovementMethod(LinkMovementMethod.getInstance());
			tyview.setText(style);			
			setTitle(R.string.loginText);
		}
	}

	/**
	 * <code>#设置图标和文本之间的间距</code>
	 */
	private void setCompoundDrawablePadding() {
		loginUserNameId.setCompoundDrawablePadding(20);
		loginPwdId.setCompoundDrawablePadding(20);
	}

	@Override
	public void httpCallBack(String result, String whichRequest) {
		// Every request, including sendCode, is parsed as a JsonResponse of TicketEmploy; a null
		// result means the reply could not be parsed, and the raw text is then shown in the toast.
		JsonResponse<TicketEmploy> response = JsonUtils.stringToJson(result,
				new TypeToken<JsonResponse<TicketEmploy>>() {
				}.getType());
		if (response == null) {
			ToastUtils.show(this, "请求失败,或者解析返回数据错误 , result = " + result);
		} else if (response.isSuccess()) {
			if ("appLoginLog".equals(whichRequest)) {// 登录日志
			} else if ("login".equals(whichRequest)) {
				ToastUtils.show(this, "登录成功");
				TicketEmploy user = response.getResult();
				// The id is saved before TabActivity opens, so isLogined is already true the next
				// time onCreate runs.
				setTag(user.getId());
				SharedPreferencesUtils share = new SharedPreferencesUtils(this);
				share.setLoginedState(user.getId(), user.getLoginName());
				Intent i = new Intent();
				i.setClass(this, TabActivity.class);
				startActivityForResult(i, 0);
				setResult(RESULT_OK);
				finish();
			}
			if ("sendCode".equals(whichRequest)) {
				// The countdown shows i and then decrements it: with TIME 3 the label reads 3, 2
				// and 1 one second apart; on the fourth run i reaches -1 and the label is reset to
				// the send text, which ends the reposting.
				xhandler.postDelayed(new Runnable() {
					int i = Constant.TIME;

					public void run() {
						hqyzm.setText((i--) + "秒后重新获取");
						if (i == -1) {
							hqyzm.setText("发送短信验证码");
						} else {
							xhandler.postDelayed(this, 1000);
						}
					}
				}, 0);
			}
		} else {
			ToastUtils.show(this, response.getErrorMessage());
		}
	}

	// 将用户 id 拆分为标签集合
	private void setTag(int id) {
		// An int turns into a string without commas, so the split gives one element; for example
		// id 42 yields the set {"42"}.
		String[] sArray = ("" + id).split(",");
		Set<String> tagSet = new LinkedHashSet<String>();
		for (String sTagItme : sArray) {
			tagSet.add(sTagItme);
		}

		// 通过 Handler 发送标签集合
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TAGS, tagSet));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hqyzm:
			sendCode(v);
			break;
		case R.id.btn_login:
			login(v);
			break;
		case R.id.dxmmdl:
			mobileLogin(v);
			break;
		case R.id.backLayout:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * <code>#登录/method#</code>
	 * @param v
	 */
	public void login(View v) {
		String userName = loginUserNameId.getText().toString();
		String password = loginPwdId.getText().toString();
		// A blank field stops the request, and the prompt matches the current mode.
		if (StringUtils.isBlank(userName) || StringUtils.isBlank(password)) {
			if (loginType == 1) {
				alert("请输入账号和密码");
			} else {
				alert("请输入手机号和验证码");
			}
			return;
		}
		// The agreement checkbox must be ticked before any request is sent.
		if (!tycb.isChecked()) {
			alert("请先阅读并同意协议");
			return;
		}
		// Both values are URL-encoded so that characters like & or = in them cannot break the form
		// body.
		String data = "userName=" + StringUtils.urlEncode(userName) + "&password=" + StringUtils.urlEncode(password)
				+ "&loginType=" + loginType;
		try {
			String url = Constant.URL_LOGIN;// 请求路径
			WebUtils web = new WebUtils(this, "login");
			web.execute(url, "POST", data);
		} catch (Exception e) {
			ToastUtils.show(this, "网络异常");
			e.printStackTrace();
		}
	}

	/**
	 * <code>#账号密码登录/短信密码登录/method#</code>
	 * @param v
	 */
	public void mobileLogin(View v) {
		// The current label decides the direction: a label containing 短信 switches to mode 2, any
		// other label switches back to mode 1, so only the label shown in mode 1 may contain that
		// word.
		if (dxmmdl.getText().toString().indexOf("短信") > -1) {
			dxmmdl.setText(R.string.zhmmdl);
			hqyzm.setVisibility(View.VISIBLE);
			loginType = 2;// 手机短信登录
			loginUserNameId.setHint(R.string.mobileHint);
			loginPwdId.setHint(R.string.yzmHint);
			// In code mode the field shows plain text, because a verification code does not need
			// masking.
			loginPwdId.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
			loginUserNameId.setText("");
			loginPwdId.setText("");
			hqyzm.setText(R.string.fsYzm);
			// Stops a countdown from an earlier request; the label was reset to the send text on
			// the line above.
			xhandler.removeCallbacksAndMessages(null);
		} else {
			dxmmdl.setText(R.string.yzmdl);
			hqyzm.setVisibility(View.INVISIBLE);
			loginType = 1;// 用户名密码登录
			loginUserNameId.setHint(R.string.userNameHint);
			loginPwdId.setHint(R.string.passwordHint);
			loginPwdId.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			loginUserNameId.setText("");
			loginPwdId.setText("");
		}
	}

	/**
	 * <code>#发送验证码/method#</code>
	 * @param v
	 */
	public void sendCode(View v) {
		String data;
		// While the countdown runs the label does not contain 发送, so taps are ignored until it is
		// reset.
		if (hqyzm.getText().toString().indexOf("发送") > -1) {
			data = loginUserNameId.getText().toString();
			if (StringUtils.isBlank(data)
					|| !data.matches(Constant.MOBILE_REG)) {
				alert("请输入正确的手机号");
				return;
			}
			WebUtils web = new WebUtils(this, "sendCode");
			web.execute(Constant.URL_SEND_VALID_CODE + "?mobile=" + data, "GET");
		}
	}
}
