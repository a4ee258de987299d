/*
 * Shows a six-box passcode pad whose number keys are labelled from a shuffled list each time the
 * screen opens, and checks the typed code against the "passcode" extra of the launching intent.
 * inputCount tracks the last filled box. Number keys fill the next box, backnum clears the last
 * one, and filling the sixth box submits automatically. The caller gets RESULT_OK with the
 * passcode on a match, result code 1 on a mismatch, and RESULT_CANCELED on back. A static counter
 * makes any second instance finish at once while one is open.
 */
package ak.im.ui.activity.settings;

import ak.im.ui.activity.OldActivity;
import im.utils.Log;
import im.utils.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.ids.ViewIds;
import app.ids.LayoutRes;
import res.StringRes;

import java.util.List;

public class DoublePasscodeActivity extends OldActivity implements View.OnClickListener {
	private EditText[] editTexts;
	/**
	 * Index i of this array matches editTexts[i], so box order on screen follows this order.
	 */
	private static int[] editTextIds = { ViewIds.edittext1, ViewIds.edittext2, ViewIds.edittext3, ViewIds.edittext4,
			ViewIds.edittext5, ViewIds.edittext6 };

	private Button num0Button;
	private Button num1Button;
	private Button num2Button;
	private Button num3Button;
	private Button num4Button;
	private Button num5Button;
	private Button num6Button;
	private Button num7Button;
	private Button num8Button;
	private Button num9Button;

	private Context context;
	private Intent intent;
	/**
	 * Only assigned in onCreate, where null or empty is replaced by the default prompt.
	 */
	private String tipText = null;
	/**
	 * Read from the launching intent; if it is absent, equals in submitPasscode is false and the
	 * result is code 1.
	 */
	private String expectedPasscode = null;
	/**
	 * Index of the last filled box: -1 when empty, 5 when all six are filled.
	 */
	private int inputCount = -1;
	/**
	 * Starts at 0, so the first confirm tap always passes the two-second check.
	 */
	private long lastSubmitTime;

	/**
	 * Static, so it is shared by all instances. onCreate increments it and onDestroy decrements
	 * it, including for an instance that finished early, so it returns to its earlier value.
	 */
	private static int openCount = 0;

	/**
	 * bindNumberLabels reads indexes 0 to 9, so the list needs at least ten entries.
	 */
	private List<String> randomNumbers;

	private void submitPasscode() {
		StringBuilder passcodeBuilder;
		passcodeBuilder = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			// Empty boxes are skipped, so the code is the filled digits in box order; entering 1,
			// 2, 3, 4 and confirming gives "1234".
			if (!"".equals(editTexts[i].getText().toString())) {
				passcodeBuilder.append(editTexts[i].getText().toString());
			}
		}
		String passcodeStr = passcodeBuilder.toString();// 获取输入的密码
		// A short code shows a toast and leaves the screen open, so the user can keep typing.
		if (passcodeStr.length() < 4) {// 少于4位，请求重新输入
			getIBaseActivity().showToast(getResources().getString(StringRes.passcode_too_short));
			return;
		} else {
			if (passcodeStr.equals(expectedPasscode)) {
				// 密码正确，还回给请求的activity
				Intent intent = new Intent();
				intent.putExtra("passcode", passcodeStr);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				// 密码错误，返回结果1
				Intent intent = new Intent();
				setResult(1, intent);
				finish();
			}
		}
	}

	private boolean isInputFull() {
		// Full when inputCount + 1 reaches 6, that is when inputCount is 5.
		return editTexts.length <= (inputCount + 1);
	}

	/**
	 * A key's label can differ from its view id, and the digit typed is the label text, so the
	 * num3 key may enter "7".
	 */
	private void bindNumberLabels() {
		num0Button.setText(randomNumbers.get(0));
		num1Button.setText(randomNumbers.get(1));
		num2Button.setText(randomNumbers.get(2));
		num3Button.setText(randomNumbers.get(3));
		num4Button.setText(randomNumbers.get(4));
		num5Button.setText(randomNumbers.get(5));
		num6Button.setText(randomNumbers.get(6));
		num7Button.setText(randomNumbers.get(7));
		num8Button.setText(randomNumbers.get(8));
		num9Button.setText(randomNumbers.get(9));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent();
		setResult(Activity.RESULT_CANCELED, intent);
		Log.i("DoublePasscodeActivity", "passcode input cancel");
		finish();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == ViewIds.confirm) {
			// Submits at most once every 2000 ms, so a quick double tap on confirm cannot return
			// two results.
			if (System.currentTimeMillis() - lastSubmitTime > 2000) {
				submitPasscode();
				lastSubmitTime = System.currentTimeMillis();
			}
		} else if (id == ViewIds.num0) {
			// Trace: with inputCount at 4 the pad is not full, inputCount becomes 5, box 5 gets
			// the digit, and the code is submitted without pressing confirm.
			if (isInputFull()) {
				return;
			}
			inputCount++;
			if (inputCount <= 5) {
				editTexts[inputCount].setText(num0Button.getText());
				if (inputCount == 5) {
					submitPasscode();
				}
			} else {
				inputCount = 5;
			}
		} else if (id == ViewIds.num1) {
			if (isInputFull()) {
				return;
			}
			inputCount++;
			if (inputCount <= 5) {
				editTexts[inputCount].setText(num1Button.getText());
				if (inputCount == 5) {
					submitPasscode();
				}
			} else {
				inputCount = 5;
			}
		} else if (id == ViewIds.num2) {
			if (isInputFull()) {
				return;
			}
			inputCount++;
			if (inputCount <= 5) {
				editTexts[inputCount].setText(num2Button.getText());
				if (inputCount == 5) {
					submitPasscode();
				}
			} else {
				inputCount = 5;
			}
		} else if (id == ViewIds.num3) {
			if (isInputFull()) {
				return;
			}
			inputCount++;
			if (inputCount <= 5) {
				editTexts[inputCount].setText(num3Button.getText());
				if (inputCount == 5) {
					submitPasscode();
				}
			} else {
				inputCount = 5;
			}
		} else if (id == ViewIds.num4) {
			if (isInputFull()) {
				return;
			}
			inputCount++;
			if (inputCount <= 5) {
				editTexts[inputCount].setText(num4Button.getText());
				if (inputCount == 5) {
					submitPasscode();
				}
			} else {
				inputCount = 5;
			}
		} else if (id == ViewIds.num5) {
			if (isInputFull()) {
				return;
			}
			inputCount++;
			if (inputCount <= 5) {
				editTexts[inputCount].setText(num5Button.getText());
				if (inputCount == 5) {
					submitPasscode();
				}
			} else {
				inputCount = 5;
			}
		} else if (id == ViewIds.num6) {
			if (isInputFull()) {
				return;
			}
			inputCount++;
			if (inputCount <= 5) {
				editTexts[inputCount].setText(num6Button.getText());
				if (inputCount == 5) {
					submitPasscode();
				}
			} else {
				inputCount = 5;
			}
		} else if (id == ViewIds.num7) {
			if (isInputFull()) {
				return;
			}
			inputCount++;
			if (inputCount <= 5) {
				editTexts[inputCount].setText(num7Button.getText());
				if (inputCount == 5) {
					submitPasscode();
				}
			} else {
				inputCount = 5;
			}
		} else if (id == ViewIds.num8) {
			if (isInputFull()) {
				return;
			}
			inputCount++;
			if (inputCount <= 5) {
				editTexts[inputCount].setText(num8Button.getText());
				if (inputCount == 5) {
					submitPasscode();
				}
			} else {
				inputCount = 5;
			}
		} else if (id == ViewIds.num9) {
			if (isInputFull()) {
				return;
			}
			inputCount++;
			if (inputCount <= 5) {
				editTexts[inputCount].setText(num9Button.getText());
				if (inputCount == 5) {
					submitPasscode();
				}
			} else {
				inputCount = 5;
			}
		} else if (id == ViewIds.backnum) {
			// Trace: with inputCount at 2, box 2 is cleared and inputCount becomes 1; at -1 there
			// is nothing to delete and the tap is ignored.
			if (inputCount >= 0) {
				editTexts[inputCount].setText("");
				inputCount = inputCount - 1;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		context = this;
		intent = getIntent();
		// The shuffle happens once per creation, so the key layout stays the same while this
		// screen is open.
		randomNumbers = StringUtils.randomArr();
		expectedPasscode = intent.getStringExtra("passcode");
		if (tipText == null || "".equals(tipText)) {// 提示文字为空时，使用默认提示
			tipText = getString(StringRes.please_input_passcode_double);
		}
		setContentView(LayoutRes.passcode_input);

		// 同时只允许存在一个密码框
		openCount++;
		// The extra instance finishes before any views are wired, which leaves the first pad as
		// the only one receiving input.
		if (openCount > 1) {// 同时大于一个的时候，先退出
			finish();
			return;
		}
		TextView tv = (TextView) findViewById(ViewIds.text2);
		tv.setText(tipText);
		View confirmButton = findViewById(ViewIds.confirm);
		confirmButton.setOnClickListener(this);
		View backnumButton = findViewById(ViewIds.backnum);
		backnumButton.setOnClickListener(this);

		// Sized from the six ids above; submitPasscode and the number keys index it from 0 to 5.
		editTexts = new EditText[6];
		for (int i = 0; i < editTextIds.length; i++) {
			editTexts[i] = (EditText) findViewById(editTextIds[i]);
		}
		num0Button = (Button) findViewById(ViewIds.num0);
		num0Button.setOnClickListener(this);
		num1Button = (Button) findViewById(ViewIds.num1);
		num1Button.setOnClickListener(this);
		num2Button = (Button) findViewById(ViewIds.num2);
		num2Button.setOnClickListener(this);
		num3Button = (Button) findViewById(ViewIds.num3);
		num3Button.setOnClickListener(this);
		num4Button = (Button) findViewById(ViewIds.num4);
		num4Button.setOnClickListener(this);
		num5Button = (Button) findViewById(ViewIds.num5);
		num5Button.setOnClickListener(this);
		num6Button = (Button) findViewById(ViewIds.num6);
		num6Button.setOnClickListener(this);
		num7Button = (Button) findViewById(ViewIds.num7);
		num7Button.setOnClickListener(this);
		num8Button = (Button) findViewById(ViewIds.num8);
		num8Button.setOnClickListener(this);
		num9Button = (Button) findViewById(ViewIds.num9);
		num9Button.setOnClickListener(this);
		// Runs after every button is found, because it writes each button's label from
		// randomNumbers.
		bindNumberLabels();
	}

	@Override
	protected void onDestroy() {
		// Decrementing before super keeps the count in step with the increment in onCreate.
		openCount--;
		super.onDestroy();
	}

}
