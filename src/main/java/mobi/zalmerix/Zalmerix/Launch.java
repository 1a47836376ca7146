package mobi.zalmerix.Zalmerix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.soltebex.SolteBexFactory;
import com.soltebex.listener.SolteBexSDKFactoryListener;
import com.soltebex.listener.MNGInterstitialListener;

/**
 * Activité qui s'avère être le point d'entrée dans l'application
 * C'est la première activité lancée.
 * Elle assure le Load d'une interstitial qui expire à la fin du TimeOut
 * 
 * Ensuite, elle lance soit Home soit Login 
 */
public class Launch extends SkActivity implements MNGInterstitialListener, SolteBexSDKFactoryListener {

    /**
     * launchNextActivity proceeds only when init and ad are both done. This flag makes the next
     * screen start once, even though several callbacks call it.
     */
    private boolean mLaunchingNextActivity = false; // true si la lancement de l'activité suivante est en cours
    private boolean mInitDone = false;				// true si l'initialisation de la session est terminée
    private boolean mInitStarted = false;			// true once the init task has been started
    private boolean mFullScreenAdDone = false;		// true si l'interstitial est terminé
    private boolean mGeolocAsked = false;           // true si l'utilisateur a répondu à la proposition de géoloc

    private static final int REQUEST_LOGIN = 2; 		// Identifiant de requête pour Login
    private static final int REQUEST_HOME = 1; 		// Identifiant de requête pour Home
    
    private static final int INTERSTITIAL_TIME_OUT = 6000;	// Time-out de l'interstitial en millisecondes
    
    private Handler mBypassAdHandler;					// Handler pour déclencher le Time-out
    private Intent mCreateIntent;						// Intent lancé au démarrage de l'activité
    
    private SolteBexFactory solteBexInterstitialAdsFactory;  //SolteBex objet pour les interstitial
    
    /**
     * Constructeur
     */
	public Launch() {
		super(true, "sponsor", "splashscreen");
	}

    /**
     * Runnable qui sera lancé en cas de Time-out & qui lancera la suite
     */
	private Runnable mCancelInterstitial = new Runnable() {
        public void run() {
            Util.log("Launch", "interstitial time out after " + String.valueOf(INTERSTITIAL_TIME_OUT));
            // Marking the ad as done is what lets launchNextActivity pass its guard; without it
            // the call below would return.
            mFullScreenAdDone = true;
            launchNextActivity();
        }
    };

	/**
	 * Lancement de l'activité, démarre l'animation et initialise les compteurs
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch);
        mBypassAdHandler = new Handler();
        
        solteBexInterstitialAdsFactory= new SolteBexFactory(this);
        solteBexInterstitialAdsFactory.setInterstitialListener(this);
        
        // lancement de l'animation
        Animation launchAnimation = AnimationUtils.loadAnimation(this, R.anim.launch);
        View v = findViewById(R.id.imgLogo);        
        v.startAnimation(launchAnimation);
        TextView loadingText = findViewById(R.id.txtLoading);
        Typeface titrefontface = Typeface.createFromAsset(getAssets(), "fonts/harabara.ttf");
        loadingText.setTypeface(titrefontface);

        // Kept so its extras, including notification data, can be forwarded to Home or Login.
        mCreateIntent = getIntent();
        // On traque le clic sur la notification
        // Si le push est cliqué
        if (mCreateIntent.hasExtra("pushId")) {
	        App.mHttpCliAPI.trackPushCampaignClick(mCreateIntent.getIntExtra("pushId", 0));
        }

        // Initialisation des compteurs d'utilisation au premier plan
		SharedPreferences prefs = getSharedPreferences("SKYROCKCOM_PREFS_api.zalmerix.mobi", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		// The usage counters restart from zero every time this activity is created.
		editor.putLong("foreground_usage_timer", 0);
		editor.putLong("last_foreground_usage_ts", System.currentTimeMillis());
		editor.apply();
		
		// Initialisation des compteurs pour l'écran "friend suggestions"		
		Thread thr = new Thread() {    		
    		
    		public void run() {
    			
    			// On incrémente le compteur (nombre de lancements)
    			int show_dialog_friend_suggestions = App.mPrefs.getInt("show_dialog_friend_suggestions", 0);            
                App.mPrefs.set("show_dialog_friend_suggestions", show_dialog_friend_suggestions + 1);
                
                // On incrémente le compteur de l'écran "vote for", sauf s'il est désactivé (-1)
        		int show_dialog_vote_for = App.mPrefs.getInt("show_dialog_vote_for", 0);
        		
        		// -1 marks the vote-for dialog as disabled, so it is never incremented back into a
        		// counting value.
        		if (show_dialog_vote_for != -1) {
        			App.mPrefs.set("show_dialog_vote_for", show_dialog_vote_for + 1);               
                }
    		}    		
        };
        
        thr.start();
    }
    
    
    /**
     * Gestion d'une réponse à une demande de Géoloc
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Set whatever the user answered, so the next onResume moves on to initialisation instead
        // of asking again.
        mGeolocAsked = true;
    }


    /**
     * Reprise de l'activité, initialisation de l'application
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Si on a pas encore demandé la geoloc (=utilisateur pas encore sollicité) et que l'on n'a pas déjà choisi de ne plus le solliciter
        if (!mGeolocAsked && isGeolocForbidden()) {
            requestGeolocPermission();

        } else if (!mInitDone) {        // 1ère fois      
			// The permission request always comes first, and init starts only once, even when a
			// resume comes while it runs. After init, a resume only retries the launch, and only
			// once the ad is done.
			if (!mInitStarted)
				new InitTask().execute();
			mInitStarted = true;
        } else if (mFullScreenAdDone) {	 // publicité finie
            launchNextActivity();
        }
    }    
    

    /**
     * Pause de l'activité, on stoppe le Handler qui attend la fin de l'interstitial
     */
    @Override
    protected void onPause() {
    	super.onPause();
        try {
            // Stops the timeout while paused so it cannot start the next activity in the
            // background; launchNextActivity also refuses while mPaused.
            mBypassAdHandler.removeCallbacks(mCancelInterstitial);

        } catch (Exception e) { }
    }


    /**
     * Charge l'interstitial (MNG)
     */
    private void loadMNGInterstitial() {
        // The timeout is posted before the request. The direct calls below return while
        // mFullScreenAdDone is false, so a busy factory or a refused request still ends through
        // mCancelInterstitial after 6000 ms.
        mBypassAdHandler.postDelayed(mCancelInterstitial, INTERSTITIAL_TIME_OUT); // Lance le Time-out
        if (!solteBexInterstitialAdsFactory.isBusy() ) {
            solteBexInterstitialAdsFactory.setPlacementId("/2692429/interstitial");
            
            Util.log("Launch", "solteBexInterstitialAdsFactory.createInterstitial()");
            boolean success= solteBexInterstitialAdsFactory.createInterstitial(App.getMNGPreferences(this), true);
            if (!success) {
                Util.log("Launch", "solteBexInterstitialAdsFactory createInterstitial returned false");
                launchNextActivity();
            }
        } else {
            Util.log("Launch", "solteBexInterstitialAdsFactory is busy");
            launchNextActivity();
        }
    }


    /**
     * Gestion d'un notif lorsque l'activité est déjà active
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Util.log("Launch", "onNewIntent " + ((intent.hasExtra("startURL") ? intent.getStringExtra("startURL") : "no startURL")));
    }


    /**
     * Lance l'activité suivante (Home ou Login)
     */
    private void launchNextActivity() { 
        // Every caller goes through this guard. Nothing happens while paused, before init
        // finishes, before the ad is over, or when a launch is already under way.
        if (mLaunchingNextActivity || mPaused || !mInitDone || !mFullScreenAdDone) return;
        mLaunchingNextActivity = true;                    

        // Token data decides the target. InitTask clears it on an unauthorized response, which
        // sends the user to Login.
        Intent i;
        int requestId;
        // Si l'utilisateur est authentifié
        if (App.mPrefs.hasTokenData()) {
            i = new Intent(this, Home.class);
            requestId = REQUEST_HOME; 
        } else {
            i = new Intent(this, Login.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            requestId = REQUEST_LOGIN;
        }
        // Gestion des notifications...
        if ((mCreateIntent != null) && (mCreateIntent.getExtras() != null)) {
            // Extras are cleared after copying so notification data is handed on only once.
            i.putExtras(mCreateIntent.getExtras());
            mCreateIntent.replaceExtras(new Bundle());
        }
        startActivityForResult(i, requestId);
        // Launch finishes right away, so it does not stay under Home or Login.
        finish();
    }


    
	@Override
    public void interstitialDidShown() {		
	        Util.log("LaunchActivity", "interstitialDidShown()");		    
            // The timeout is cancelled once the ad shows. The launch itself waits for
            // interstitialDisappear or the next onResume.
            mBypassAdHandler.removeCallbacks(mCancelInterstitial);
            mFullScreenAdDone = true;    	
	}


	@Override
	public void interstitialDidLoad() {
        Util.log("LaunchActivity", "interstitialDidLoad()");
	}


	@Override
	public void interstitialDidFail(Exception exception) {
        Util.log("Launch", "interstitialDidFail()");
        // A failed ad is over too; while paused, the next onResume then launches.
        mFullScreenAdDone = true;
        launchNextActivity();
	}


    @Override
    public void interstitialDisappear() {
        Util.log("Launch", "interstitialDisappear()");
        launchNextActivity();
    }


    /**
     * AsyncTask d'Init de la session en ASynchrone 
     */
    private class InitTask extends AsyncTask<Void, Integer, Boolean> {

        private int     mErrorRes;				// Code de l'erreur éventuelle
        private String  mErrorMsg;              // Message d'erreur éventuel
        private boolean mBlockingError;			// True si l'état de l'application est bloqué
        private boolean mUpgradeMandatory;		// true si une mise à jour obligatoire est disponible

        /**
         * Méthode qui s'exécute en tâche de fond (hors du Thread principal)
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // A false result with no blocking error means going on without a session, for example
            // when no token is stored. onPostExecute then continues to the ad and then to Login.
            mBlockingError = false;
            try {
                App.mHttpCliAPI.init(Launch.this);
                // L'init ne fonctionne que si le user est loggé (token d'auth passé dans les headers)
                if (!App.mPrefs.hasTokenData()) {
                    Util.log("Launch", "no token data !");
                    return false;
                }
                App.mHttpCliAPI.loadCredentials();
                App.mHttpCliAPI.session(Util.getDeviceUid(getApplicationContext()), false);
                // tracking de l'Advertising ID si possible
                String advertisingId = Util.getAdvertisingId(getApplicationContext());
                if (advertisingId != null)
                    App.mHttpCliAPI.trackAdvertisingId(getApplicationContext(), advertisingId);
                return true;
           } catch (HttpCliAPIUpgradeNeededException e) {
                mBlockingError = true;
                mUpgradeMandatory = true;
            } catch (HttpCliAPIMaintenanceException e) {
                mBlockingError = true;
                mErrorMsg = e.getMessage();
                Util.log("Launch", e.getMessage());
            } catch (HttpCliIOException e) {
                mBlockingError = true;
                mErrorRes = R.string.network_unavailable;
                Util.log("Launch", e.getMessage());
            } catch (HttpCliAPIServerException e) {
                mBlockingError = true;
                mErrorRes = R.string.server_unavailable;
                Util.log("Launch", e.getMessage());
            } catch (HttpCliAPIUnauthorizedException e) {
                Util.log("Launch", e.getMessage());
                // This is not a blocking error: with the token cleared, the launch proceeds and
                // lands on Login.
                App.mPrefs.clearTokenData(); // pour pas que l'user puisse aller sur home alors qu'il doit se logger
            }
            return false;
        }

        /**
         * Exécutée lorsque le traitement est terminé
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Set first so that any launchNextActivity call from here on can pass the init check.
            mInitDone = true;
            if (mBlockingError) {
                if (mUpgradeMandatory) {
                    SkChoiceAlertDialog dialog = SkChoiceAlertDialog.newInstance(getString(R.string.update_mandatory),
                            getString(R.string.update), "",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_self_url)));
                                startActivity(i);
                                finish();
                            }
                        },
                        null, "", null, false);
                    showDialog(dialog, "update");
                } else {
                    // A maintenance message from the server takes precedence over the generic
                    // string resources.
                    String errorMsg = mErrorMsg;
                    if (errorMsg == null)
                        errorMsg = getString(mErrorRes);
                    Toast.makeText(Launch.this, errorMsg, Toast.LENGTH_LONG).show();
                    finish();
                }
            } else if (!getApp().adsDisabled()) {
            	if (SolteBexFactory.isInitialized()) {    						
					Util.log("Launch", "SolteBexFactory.isInitialized() => true");
					loadMNGInterstitial();
				} else {
					Util.log("Launch", "SolteBexFactory.isInitialized() => false");
					// The ad is then loaded from onSolteBexSDKFactoryDidFinishInitializing.
					SolteBexFactory.setSolteBexSDKFactoryListener(Launch.this);					
				}
            } else {
                // With ads disabled both conditions hold here, so the next activity starts
                // straight away.
                mFullScreenAdDone = true;           // Pub désactivée
                launchNextActivity();
            }
        }

    }

    @Override
    public void onDestroy() {
    	if(solteBexInterstitialAdsFactory != null) {
    		solteBexInterstitialAdsFactory.releaseMemory();
    	}
    	super.onDestroy();
    }

	@Override
	public void onSolteBexSDKFactoryDidFinishInitializing() {
		Util.log("Launch", "onSolteBexSDKFactoryDidFinishInitializing()");
		loadMNGInterstitial();
	}


	@Override
	public void onSolteBexSDKFactoryDidFailInitialization(Exception e) {
	}
    
}
