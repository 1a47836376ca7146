package mobi.zalmerix.Zalmerix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrovo.cmp.manager.ConsentManager;

/**
 * Activité de Login
 */
public class Login extends SkAdActivity implements TextView.OnEditorActionListener, View.OnClickListener, View.OnKeyListener {
	
	private static final int REQUEST_PASSWORD = 201;
	private static final int REQUEST_REGISTER = 202;
	private static final int REQUEST_DISCOVER = 203;

	private EditText         mEdtLogin;
	private EditText         mEdtPassword;
	private ViewGroup        mLayoutLoginForm;
	private View             mImgLogo;

	private Intent           mCreateIntent;

	private int              mInfoRes;
	private int              mErrorRes;
	
    /**
     * Constructeur 
     */
	public Login() {
		super(true, false, "Account", "Login");
		// Default message used when no more specific error has been set.
		mErrorRes = R.string.error;		
	}	

    /**
     * Lancement de l'activité 
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        mCreateIntent = getIntent();        		

		setContentView(R.layout.login);
		        
        mEdtLogin = findViewById(R.id.edtLogin);
		mEdtPassword = findViewById(R.id.edtPassword);
						
	    mLayoutLoginForm = findViewById(R.id.llLoginForm);
	    mLayoutLoginForm.setVisibility(View.INVISIBLE);
		
	    findViewById(R.id.btnLoginOK).setOnClickListener(this);
		findViewById(R.id.btnRegister).setOnClickListener(this);
		findViewById(R.id.btnPasswordReminder).setOnClickListener(this);
		findViewById(R.id.btnDiscover).setOnClickListener(this);
		
		mImgLogo = findViewById(R.id.imgLogo);

        // animation (slide) du bouton de login
        Animation loginAnimation = AnimationUtils.loadAnimation(this, R.anim.login);
        loginAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mLayoutLoginForm.setVisibility(View.VISIBLE);
            }

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
        });
        mImgLogo.startAnimation(loginAnimation);

        ConsentManager.sharedInstance.showCMP(this, getApp());
    }

	/**
	 * Ou reprend l'activité
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Cleared and then appended, so the cursor ends after the saved login.
		mEdtLogin.setText("");
        mEdtLogin.append(App.mPrefs.getLogin());
        mEdtPassword.setText("");
        // When a login is already known, focus goes straight to the password.
        if (App.mPrefs.getLogin().length() > 0)
            mEdtPassword.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		this.mEdtPassword.setOnEditorActionListener(this);
		this.mEdtPassword.setOnKeyListener(this);
		// cas particulier : récupération des identifiants provenant d'une ancienne version / ancien canal d'installation
		if (Prefs.hasOldCredentials(this)) {
			mEdtLogin.setText(Prefs.getOldLogin(this));
			mEdtPassword.setText(Prefs.getOldPassword(this));
			// Cleared before logging in, so the old credentials are used only once, even if the
			// login fails.
			Prefs.clearOldCredentials(this);
			// login direct
			doLogin();
		}
		App.mHttpCliAPI.hitMediametrie();
	}
	
	/**
	 * Lancement du Login
	 */
	private void doLogin() {				
		// Both fields are trimmed, so whitespace-only input counts as empty.
		String login = mEdtLogin.getText().toString().trim();
		String password = mEdtPassword.getText().toString().trim();
		// The login is saved before validation, so it is pre-filled on the next resume even when
		// this attempt is rejected.
		App.mPrefs.setLogin(login);
		// Si Login ou Password vide -> Erreur
		if (password.length() == 0 || login.length() == 0) {
			mErrorRes = R.string.bad_login_password;
			showErrorDialog();
			return;
		}
		new LoginTask().execute(login, password);	
	}


	/**
	 * Le login s'execute en asynchrone
	 */
	private class LoginTask extends AsyncTask<String, Void, Boolean> {

		private SkProgressDialog mProgressDialog;


		@Override
		protected void onPreExecute() {
			mProgressDialog = SkProgressDialog.newInstance(getString(R.string.login_progress), false);
			showDialog(mProgressDialog, "login_progress");
		}
	

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				App.mHttpCliAPI.ident(params[0], params[1]);
				App.mHttpCliAPI.session(Util.getDeviceUid(getApplicationContext()), true);
				// tracking de l'Advertising ID si possible
				String advertisingId = Util.getAdvertisingId(getApplicationContext());
				if (advertisingId != null)
					App.mHttpCliAPI.trackAdvertisingId(getApplicationContext(), advertisingId);
				// transmission du consentement RGPD s'il existe
				String consent = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("IABTCF_TCString", "");
				// Consent is sent only when a non-empty IABTCF_TCString is stored, and cookies are
				// synced after it.
				if(!consent.isEmpty()) {
					App.mHttpCliAPI.setGDPRConsent(consent);
					App.mHttpCliAPI.syncCookies(getApplicationContext());
				}
				return true;

			} catch (HttpCliIOException e) {
				mErrorRes = R.string.network_unavailable;
				Util.log("Login", e.getMessage());
			} catch (HttpCliAPILoginException e) {
				Util.log("Login", e.getMessage());
				// The error text is matched as a substring; any other login failure shows the
				// bad-credentials message.
				if (e.getMessage().contains("Account not confirmed"))
					mErrorRes = R.string.account_need_confirmation;
				else
					mErrorRes = R.string.bad_login_password;				
			} catch (HttpCliException e) {
				// Sinon message d'erreur serveur
				mErrorRes = R.string.server_unavailable;
				Util.log("Login", e.getMessage());
			}
			return false;
		}
		
		
		@Override 
		protected void onPostExecute(Boolean result) {

			// Nothing is touched once the activity is stopped, including the progress dialog.
			if (mStopped) return;
			mProgressDialog.dismiss();
			if (result) {
	            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(mEdtPassword.getWindowToken(), 0);

	            Intent i = new Intent(Login.this, Home.class);
				// If Home is already in the task, the activities above it are closed.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (mCreateIntent.getExtras() != null) {
					i.putExtras(mCreateIntent.getExtras());
					// Extras are cleared after copying so notification data is forwarded only
					// once.
					mCreateIntent.replaceExtras(new Bundle());
				}
				startActivityForResult(i, 4);
			} else {
				showErrorDialog();
				// On failure only the password is cleared; the login stays for another try.
				mEdtPassword.setText("");
            }
        }


    }

	
	/**
	 * Lance le dialog qui affiche les erreurs
	 */
	private void showErrorDialog() {
		// 0 means no message was set, so the generic error is shown instead.
		if (mErrorRes == 0)
			mErrorRes = R.string.error;
		SkChoiceAlertDialog dialog = SkChoiceAlertDialog.newInstance(getString(mErrorRes),
				getString(R.string.btn_ok), "", new DialogInterface.OnClickListener() {			
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}
				, null, "", null, true);
		showDialog(dialog, "error");
	}

	/**
	 * Lance le Dialog pour les Info
	 */
	private void showInfoDialog() {
		if (mInfoRes == 0)
			mInfoRes = R.string.error;
		SkChoiceAlertDialog dialog = SkChoiceAlertDialog.newInstance(getString(mInfoRes),
			getString(R.string.btn_ok), "", new DialogInterface.OnClickListener() {			
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}
			, null, "", null, true);
		showDialog(dialog, "info");
	}
	
	/**
	 * Bouton pour effectuer des actions ou passé en WEB
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLoginOK:
			doLogin();
			break;
		case R.id.btnDiscover:
			startWebActivity(getWebViewURL("tour_show"), REQUEST_DISCOVER, true);
			break;
		case R.id.btnRegister:
			startWebActivity(getWebViewURL("account_create_show"), REQUEST_REGISTER, true);
			break;
		case R.id.btnPasswordReminder:
			startWebActivity(getWebViewURL("account_forgotten_password_show"), REQUEST_PASSWORD, true);
			break;
		}	
	}
	
	/**
	 * Prend en compte l'état de sortie des actions que l'on a fait
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from the discover page are ignored.
		if (requestCode == REQUEST_DISCOVER) {
			return;
		}
		
		switch (resultCode) {
		// résultat renvoyé par la webview
		case RESULT_DISCONNECTED:
			// si c'était la webview d'enregistrement, afficher une info a priori bénigne
			if (requestCode == REQUEST_REGISTER) {
				mInfoRes = R.string.account_need_confirmation;
				showInfoDialog();
			} else if (requestCode == REQUEST_PASSWORD) {
				mInfoRes = R.string.password_reminder_sent;
				showInfoDialog();
			// dans les autres cas, on ferme l'activité (= cancel)
			} else {
				// For any other request, RESULT_DISCONNECTED is passed up to whatever started
				// Login, and Login closes.
				setResult(RESULT_DISCONNECTED);
				finish();
			}
			return;
			
		// RESULT_GO_HOME is ignored; any other code goes to the parent handler.
		case RESULT_GO_HOME:
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	/**
	 * Bouton BACK
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back returns RESULT_EXIT to the caller rather than the default canceled result.
            setResult(RESULT_EXIT);
            finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Envoyé le formulaire de login
	 * (associé au bouton OK submit du clavier)
	 */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	// Only the Done action submits; other editor actions are left to the default handling.
    	if (actionId == EditorInfo.IME_ACTION_DONE) {
			doLogin();
			return true;
		}
    	return false;
    }

    /**
     * Envoie le formulaire de login sur la touche Entrée
     */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			// The key comes down and then up; only the first logs in.
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				doLogin();
			return true;
		}
		return false;
	}

	
}
