/*
 * Full-screen lock activity, shown over the lock screen, that asks for the saved unlock pattern
 * or, on API 23 and up, a fingerprint before the alarm and detection services are shut down.
 * onCreate opens the shared preferences, prepares the unlock sound and reads the pattern from
 * Paper storage. Only when a pattern exists does it inflate the layout, start fingerprint
 * listening and attach the pattern listener. A matching pattern leads to stopServicesAndExit,
 * which stops the services and, after a one-second delay, opens the main activity and finishes
 * this one. Fingerprint listening is cancelled in onPause and onStop and started again in
 * onResume. The back key is ignored and volume-down restores the music volume.
 */
package com.zennolix.antitheft.antitheft;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.zennolix.antitheft.R;

import io.paperdb.Paper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class PatternLockFAT extends AppCompatActivity  {
 PatternLockView patternLockView;
 /**
  * Paper key for the stored pattern; SetPatternLock writes the same literal "pattern_code", so the
  * two must stay equal.
  */
 String patternKey = "pattern_code";
 String enteredPattern = "";

 private KeyStore keyStore;
 private Cipher cipher;
 FingerprintAuthHandler fingerprintHandler;

 private AlarmPlayer soundPlayer;
 private SharedPreferences prefs;
 ActivityManager activityManager;
 /**
  * Music-stream level that volume-down restores, taken from the "volume" preference, or the stream
  * maximum when that preference is 0 or absent.
  */
 private int volume ;

 /**
  * Starts fingerprint listening only when the hardware exists, the permission is granted, at least
  * one fingerprint is enrolled and the keyguard is secure; any unmet condition skips setup
  * silently. createKey must run before initCipher because it assigns keyStore. Every exception,
  * including the RuntimeExceptions thrown by createKey and initCipher, is printed and swallowed,
  * and fingerprintHandler then keeps its previous value.
  */
 private void initFingerprint()
 {
  try {
   KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
   FingerprintManager fingerprintManager = (FingerprintManager)getSystemService(Context.FINGERPRINT_SERVICE);

   if(fingerprintManager.isHardwareDetected()) {
    if (ContextCompat.checkSelfPermission(PatternLockFAT.this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {

    } else {
     if (!fingerprintManager.hasEnrolledFingerprints()) {
     } else {
      if (!keyguardManager.isKeyguardSecure()) {

      } else {
       // A key is generated on every call, including each restart from onResume.
       createKey();
       if (initCipher()) {
        FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
        // A new handler is built each time; onResume checks its isCancelled to decide whether to
        // restart listening.
        fingerprintHandler = new FingerprintAuthHandler(this, prefs,activityManager);
        fingerprintHandler.authenticate(fingerprintManager, cryptoObject);
       }
      }
     }
    }
   }
  }catch (Exception e) {
   e.printStackTrace();
  }
 }

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  requestWindowFeature(Window.FEATURE_NO_TITLE);
  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

  // On API 24 and up the preferences live in device-protected storage, so they can be read before
  // the first unlock after boot; the services and receiver open the same file the same way, so
  // they all share one set of switches.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
  {
   final Context directBootContext = createDeviceProtectedStorageContext();
   prefs = directBootContext.getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);

  }
  else
  {
   prefs = getSharedPreferences("AntiTheftProBySam", Context.MODE_PRIVATE);
  }


  activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

  soundPlayer = new AlarmPlayer();
  soundPlayer.prepare(this, R.raw.unlock_sound);

  // Example: with no saved value the result is 0, so the music stream's maximum is used instead,
  // for instance 15.
  volume = prefs.getInt("volume", 0);
  AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
  if (volume == 0){
   volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  }

  // getSupportActionBar can return null; the catch ignores that case.
  try{
   getSupportActionBar().hide();
  }
  catch (NullPointerException npe)
  {npe.printStackTrace();}
  keepScreenOn();

  // Paper.init has to run before Paper.book() is used.
  Paper.init(this);
  final String savedPattern = Paper.book().read(patternKey);


  // Both a missing value and the literal string "null" count as no pattern; in that case no
  // layout, fingerprint or pattern listener is set up.
  if(savedPattern != null && !savedPattern.equals("null"))
  {
   setContentView(R.layout.activity_pattern_lock_fat);
   // The fingerprint APIs used by initFingerprint exist only from API 23.
   if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M)
   initFingerprint();

   patternLockView = findViewById(R.id.pattern_lock_view_edit);
   patternLockView.setDrawingCacheEnabled(false);
   patternLockView.addPatternLockListener(new PatternLockViewListener(){
    public void onStarted() {
    }

    public void onComplete(List<PatternLockView.Dot> pattern) {

     // The drawing is converted with the same utility SetPatternLock uses when saving, so equal
     // dot sequences give equal strings.
     enteredPattern = PatternLockUtils.patternToString(patternLockView, pattern);
     if(enteredPattern.equals(savedPattern))
     {
      // Sound effects are on unless the user turned the switch off.
      if(prefs.getBoolean("switchSoundEffect",true))
      {
       soundPlayer.play();
      }
      stopServicesAndExit();
     }
     else
     {
      Toast.makeText(getApplicationContext(),"incorrect pattern",Toast.LENGTH_SHORT).show();
      // A wrong pattern only clears the view so the user can retry; attempts are not limited.
      patternLockView.clearPattern();
     }
    }

    public void onCleared() {

        }

    public void onProgress(List<PatternLockView.Dot> pattern) {
        }

   });

  }
 }

 @Override
 protected void onDestroy() {
  super.onDestroy();
  // soundPlayer is created unconditionally in onCreate, so it exists here.
  soundPlayer.release();
 }

 @Override
 public boolean onKeyDown(int keyCode, KeyEvent event) {
  // Every key is consumed by returning true; volume-down is turned into a reset of the music
  // stream to the saved level rather than a decrease.
  super.onKeyDown(keyCode, event);
  if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
   AlarmService.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume, 0);
   return true;
  }
  return true;
 }

 @Override
 public boolean onKeyLongPress(int keyCode, KeyEvent event) {
  // On a long press only volume-down is consumed; other keys return false.
  super.onKeyLongPress(keyCode, event);
  if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
   AlarmService.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume, 0);
   return true;
  }
  return false;
 }

 @Override
 public void onBackPressed() {
  //prevent back pressed
 }

 /**
  * Listening that onPause or onStop cancelled starts again with a fresh key and cipher. On the
  * first resume the listening that onCreate started is still on.
  */
 @Override
 protected void onResume() {
  super.onResume();
  if (fingerprintHandler != null && fingerprintHandler.isCancelled())
   initFingerprint();
 }

 /**
  * fingerprintHandler is null when fingerprint setup was skipped; the catch covers that case.
  * Cancel runs again in onStop, and onResume starts listening again.
  */
 @Override
 protected void onPause() {
  super.onPause();
  try{
   if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M)
    fingerprintHandler.cancel();
  }catch (Exception ex){ex.printStackTrace();}
 }


 @Override
 protected void onStop() {
  super.onStop();
  try{
   if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M)
    fingerprintHandler.cancel();
  }catch (Exception e){e.printStackTrace();}
 }

 /**
  * Builds an AES/CBC/PKCS7 cipher and initialises it for encryption with the keystore key that
  * createKey made; keyStore must already be set. Returns false only when the key has been
  * permanently invalidated, which happens to keys requiring user authentication after the enrolled
  * fingerprints change. Any other failure is rethrown as a RuntimeException, which initFingerprint
  * catches.
  */
 @TargetApi(Build.VERSION_CODES.M)
 public boolean initCipher() {
  try {
   cipher = Cipher.getInstance(
           KeyProperties.KEY_ALGORITHM_AES + "/"
                   + KeyProperties.BLOCK_MODE_CBC + "/"
                   + KeyProperties.ENCRYPTION_PADDING_PKCS7);
  } catch (NoSuchAlgorithmException |
          NoSuchPaddingException e) {
   throw new RuntimeException("Failed to get Cipher", e);
  }

  try {
   keyStore.load(null);
   SecretKey key = (SecretKey) keyStore.getKey("samCorp4",
           null);
   // The key requires user authentication, so this cipher becomes usable only after the
   // fingerprint passes through the CryptoObject.
   cipher.init(Cipher.ENCRYPT_MODE, key);
   return true;
  } catch (KeyPermanentlyInvalidatedException e) {
   return false;
  } catch (KeyStoreException | CertificateException
          | UnrecoverableKeyException | IOException
          | NoSuchAlgorithmException | InvalidKeyException e) {
   throw new RuntimeException("Failed to init Cipher", e);
  }
 }

 /**
  * Obtains the Android keystore and generates an AES key for encryption and decryption in CBC mode
  * with PKCS7 padding that needs user authentication before each use. Provider or parameter
  * failures are rethrown as RuntimeExceptions.
  */
 @TargetApi(Build.VERSION_CODES.M)
 protected void createKey() {

  try {
// Obtain a reference to the Keystore using the standard Android keystore container identifier ("AndroidKeyStore")//
   keyStore = KeyStore.getInstance("AndroidKeyStore");
  } catch (Exception e) {
   e.printStackTrace();
  }

  KeyGenerator keyGenerator;
  try {
   keyGenerator = KeyGenerator.getInstance(
           KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
  } catch (NoSuchAlgorithmException |
          NoSuchProviderException e) {
   throw new RuntimeException(
           "Failed to get KeyGenerator instance", e);
  }

  try {
   // A KeyStore instance must be loaded before it can be accessed; null means no input stream or
   // password.
   keyStore.load(null);
   keyGenerator.init(new
           KeyGenParameterSpec.Builder("samCorp4",
           KeyProperties.PURPOSE_ENCRYPT |
                   KeyProperties.PURPOSE_DECRYPT)
           .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
           .setUserAuthenticationRequired(true)
           .setEncryptionPaddings(
                   KeyProperties.ENCRYPTION_PADDING_PKCS7)
           .build());
   keyGenerator.generateKey();
  } catch (NoSuchAlgorithmException |
          InvalidAlgorithmParameterException
          | CertificateException | IOException e) {
   throw new RuntimeException(e);
  }
 }

 /**
  * Each detection service is stopped only when it is running and its automatic switch is off; with
  * the switch on it keeps running. Example: ChargeService running with switchAutoCharger true is
  * left alone, while MotionService running with switchAutoMotionPref false is stopped. A running
  * AlarmService is always stopped, and the main activity is told the alarm no longer rings.
  */
 public void stopServicesAndExit()
 {
  if(isServiceRunning(ChargeService.class))
   if(!prefs.getBoolean("switchAutoCharger",false))
   stopService(new Intent(getApplicationContext(), ChargeService.class));

  if(isServiceRunning(MotionService.class))
   if(!prefs.getBoolean("switchAutoMotionPref",false))
    stopService(new Intent(getApplicationContext(), MotionService.class));

  if(isServiceRunning(HeadsetService.class))
   if(!prefs.getBoolean("switchAutoHeadset",false))
    stopService(new Intent(getApplicationContext(), HeadsetService.class));

  if(isServiceRunning(PocketService.class))
   if(!prefs.getBoolean("switchAutoPocket",false))
    stopService(new Intent(getApplicationContext(), PocketService.class));

  if(isServiceRunning(AlarmService.class))
  {
   stopService(new Intent(getApplicationContext(), AlarmService.class));
   try {
   AntiTheftMainActivity.setAlarmRing(getApplicationContext(),false);
   } catch (Exception e){e.printStackTrace();}
  }
  // Used purely as a one-second delay with an empty onTick; finish() removes this screen so the
  // main activity is not stacked above it.
  new CountDownTimer(1000, 1000) {
   public void onTick(long millisUntilFinished) {
   }
   public void onFinish() {
    startActivity(new Intent(getApplicationContext(), AntiTheftMainActivity.class));
    overridePendingTransition(R.anim.slide_down_in, R.anim.slide_up_out);
    finish();
   }
  }.start();
 }

 /**
  * requesting showing this screen over the lock screen and turning the screen on
  */
 public void keepScreenOn() {
  // Both flags must be on the window for the screen to appear over the keyguard and wake the
  // display.
  Window window = getWindow();
  window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

  window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
 }

 /**
  * Matches by fully qualified class name against the running services list; activityManager must
  * already be set, which onCreate does.
  */
 private boolean isServiceRunning(Class<?> serviceClass)
 {
  for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE))
  {
   if (serviceClass.getName().equals(service.service.getClassName()))
   {
    return true;
   }
  }
  return false;
 }
}
