/*
 * Wraps a Kakao SDK client for native code, which gets every result through the native callback
 * methods. login() takes the activity from CCSActivity and builds the SDK client once, restoring a
 * saved token pair from shared preferences. After a delay it either fetches the local user or
 * starts SDK login. Success then chains getLocalUser() to getFriends() to loginOnComplete. Each
 * SDK call is posted to the activity's UI thread, and the methods share the kakao, activity,
 * context and loginResponseHandler fields, so most of them need login() (or getKakao) to have run
 * first.
 */
package com.king.kakao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * KakaoLib
 * Apply design pattern "facade" for wrapping Kakao SDK
 */
public class KakaoLib {
    private static final String TAG = "KakaoLib";
	/**
	 * Static hook that login() copies into activity; it must hold an activity before login() runs,
	 * since login() calls getApplicationContext on it next.
	 */
	public static Activity CCSActivity = null;
    
    private KakaoResponseHandler loginResponseHandler;
    
    /**
     * Name of the private SharedPreferences file that holds the "access_token" and "refresh_token"
     * keys; the token listener writes it, and getKakao and getAccessToken read it.
     */
    private static final String PREF_KEY = "test.kakao.auth.pref.key";
    
    private int kakaoSessionAndroidObject;
    
    /**
     * Desired Data
     */
    private KakaoUser localUser;
    /**
     * Rebuilt on each successful friends response and holds both app friends and other friends,
     * app friends first.
     */
    private ArrayList<KakaoUser> friends;
    private ArrayList<KakaoUser> appFriends;
    private Kakao kakao = null;
    private Activity activity = null;
    private Context context = null;
    private String clientId = null;
    private String clientSecret = null;
    
    /**
     * Points at the most recently constructed KakaoLib; each constructor call replaces it.
     */
    public static KakaoLib kakaoLibInstance = null;
    
    /**
     * Only stores the credentials and registers the static instance; no SDK client exists until
     * getKakao runs, which login() calls.
     */
    public KakaoLib(int androidObjectAddress, String clientId, String clientSecret) {
        kakaoSessionAndroidObject = androidObjectAddress;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        
        KakaoLib.kakaoLibInstance = this;
    }
    
    /**
     * The application context is what the preference reads and response handlers use; login()
     * later overwrites both fields from CCSActivity.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }
    
    /**
     * Hands the activity result to the SDK on the UI thread with the same handler login() built,
     * so a login finished through another activity reaches the same success and error paths.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	
        this.activity.runOnUiThread(new Runnable()
        {
        	@Override
            public void run() {
                kakao.onActivityResult(requestCode, resultCode, data, activity, loginResponseHandler);
            }
        });
    }

    /**
     * The token is read back from the preferences the token listener writes, not from the SDK. It
     * returns null when the SDK reports no tokens or none were saved.
     */
    public String getAccessToken() {
        String token = null;
        if(kakao.hasTokens()) {
            SharedPreferences pref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
            
            token = pref.getString("access_token", null);
        }
        
        return token;
    }


    /**
     * Starts SDK authorization on the UI thread only when the client has no tokens, reporting
     * through loginResponseHandler; with tokens it does nothing.
     */
    public void resume() {
        if( ! kakao.hasTokens() ) {
        	
            this.activity.runOnUiThread(new Runnable()
            {
            	@Override
                public void run() {
                    kakao.authorize(loginResponseHandler);
                }
            });
        }
    }
    
    public Kakao getKakao(Context context, String clientId, String clientSecret) {
        
        if(this.kakao != null) {
            return this.kakao;
        }
        try {
            this.kakao = new Kakao(context, clientId, clientSecret, "kakao"+clientId+"://exec");
        } catch(Exception e) {
        	e.printStackTrace();
        }
        
        final SharedPreferences pref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        
        // The listener keeps the stored pair consistent. If either token is empty, both keys are
        // removed, so the file never holds only one of them; otherwise both are written together.
        Kakao.KakaoTokenListener kakaoTokenListener = new Kakao.KakaoTokenListener() {
            @Override
            public void onSetTokens(String access_token, String refresh_token) {
                if(TextUtils.isEmpty(access_token) || TextUtils.isEmpty(refresh_token)) {
                    pref.edit().remove("access_token").remove("refresh_token").commit();
                } else {
                    pref.edit().putString("access_token", access_token).putString("refresh_token", refresh_token).commit();
                }
            }
        };

        this.kakao.setTokenListener(kakaoTokenListener);

        // Restores the pair saved by an earlier session into the client; each value is null when
        // nothing was saved.
        String access_token = pref.getString("access_token", null);
        String refresh_token = pref.getString("refresh_token", null);
        
        this.kakao.setTokens(access_token, refresh_token);
        
        return this.kakao;
    }
    
    /**
     * login
     */
    public void login() {
    	
        if (CCSActivity == null) {
        	
        }
    	// Any activity given through setActivity is replaced here by the static CCSActivity.
    	this.activity = CCSActivity;
        this.context = activity.getApplicationContext();
        
        this.kakao = getKakao(context, this.clientId, this.clientSecret);
        
        this.activity.runOnUiThread(new Runnable()
        {
        	@Override
            public void run() {
                // The handler is built inside the UI-thread runnable. On success it starts the
                // getLocalUser chain. On error it logs and passes only the Kakao status code to
                // native code.
                loginResponseHandler = new KakaoResponseHandler(context) {

                	@Override
                    public void onStart() {
                  
                    }
                    @Override
                    public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
                        getLocalUser();
                    }
                    @Override
                    public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
                        Log.d(TAG, "Login error! - httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
                        loginOnError(kakaoStatus);
                       
                    }
                };    
                               

                // A Handler created here binds to the UI thread's looper. After 2000 ms, restored
                // tokens skip SDK login and go straight to fetching the user; without tokens, SDK
                // login runs with the handler above.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if(kakao.hasTokens()) {
                            getLocalUser();
                        } else {
                            kakao.login(activity, loginResponseHandler);
                        }
                        
                    }
                }, 2000);
                
            }
        });
        
    }

    /**
     * Runs SDK logout on the UI thread and reports completion or the Kakao status code to native
     * code.
     */
    public void logout() {
        	
        activity.runOnUiThread(new Runnable()
        {
        	@Override
            public void run() {
                kakao.logout(new KakaoResponseHandler(context) {
                    @Override
                    public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
                        logoutOnComplete();
                    }
                    @Override
                    public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
                        Log.d(TAG, "logout() error! - httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
                        logoutOnError(kakaoStatus);
                    }
                });
            }
        });
    }
    
    /**
     * Same pattern as logout: unregisters through the SDK and reports the result to the matching
     * native callbacks.
     */
    public void unregister() {

        activity.runOnUiThread(new Runnable()
        {
        	@Override
            public void run() {
                kakao.unregister(new KakaoResponseHandler(context) {
                    @Override
                    public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
                        unregisterOnComplete();
                    }
                    @Override
                    public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
                        Log.d(TAG, "unregister() error! - httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
                        unregisterOnError(kakaoStatus);
                    }
                });
            }
        });

    }
    
    /**
     * Fetches the signed-in user's profile and, on success, stores it in localUser before chaining
     * to getFriends. The local user is always built with hasMessageBlocked false and isAppFriend
     * true.
     */
    public void getLocalUser() {

        activity.runOnUiThread(new Runnable()
        {
        	@Override
        	public void run() {

                KakaoResponseHandler localUserHandler = new KakaoResponseHandler(context) {
                    @Override
                    public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
                    	
                		try {
                			
        					localUser = new KakaoUser(result.getString("user_id"),
        													result.getString("nickname"),
        													result.optString("profile_image_url"),
        													result.optString("hashed_talk_user_id"),
        													false,
        													true);
        					
                        	getFriends();
        				} 
                		catch (JSONException je) {
        					je.printStackTrace();
        					loginOnError(kakaoStatus);
        				}
                    } 
                    
                    @Override
                    public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
                        // Every error status is passed to native loginOnError.
                        Log.d(TAG, "localUser() error. - " + "httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
                        loginOnError(kakaoStatus);
                    }
                };                                        
                
                kakao.localUser(localUserHandler);
                
            } 
        });
    
    }
    
    /**
     * Fetches both friend lists and merges them into friends, then finishes the login chain. A
     * response carrying neither "app_friends_info" nor "friends_info" ends with no native
     * callback.
     */
    public void getFriends() {

        activity.runOnUiThread(new Runnable()
        {
        	@Override
        	public void run() {

                kakao.friends(new KakaoResponseHandler(context) {
                	
                    @Override
                    public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {

                    	if (result.has("app_friends_info") || result.has("friends_info")) {
                        	
                        	JSONArray appFriendsArray=result.optJSONArray("app_friends_info");
                        	JSONArray friendsArray=result.optJSONArray("friends_info");
                        	// A list missing from the response reads as an empty one.
                        	if (appFriendsArray == null)
                        		appFriendsArray=new JSONArray();
                        	if (friendsArray == null)
                        		friendsArray=new JSONArray();
                        	
                        	if (appFriendsArray.length() == 0 && friendsArray.length() == 0) {
                        		appFriends =new ArrayList<KakaoUser>();
                        	}

                        	// A fresh list per response means a list already handed to
                        	// loginOnComplete is not changed by a later fetch.
                        	friends=new ArrayList<KakaoUser>();
                    		
                    		// Entries from "app_friends_info" are always marked as app friends.
                    		for (int i=0, size=appFriendsArray.length(); i<size; i++) {
                    			
                    			try {
	                				JSONObject appFriendJson=appFriendsArray.optJSONObject(i);
	                				KakaoUser appFriend=new KakaoUser();
	                				appFriend.userId=appFriendJson.getString("user_id");
	                				appFriend.nickname=appFriendJson.getString("nickname");
	                				appFriend.profileImageUrl=appFriendJson.optString("profile_image_url");
	                				appFriend.hashedTalkUserId=appFriendJson.optString("hashed_talk_user_id");
	                				appFriend.hasMessageBlocked=appFriendJson.getBoolean("message_blocked");
	                				appFriend.isAppFriend=true;
	                				
	                				friends.add(appFriend);
	                			} 
		                		catch (JSONException je) {
		        					je.printStackTrace();
		        				}
                    		}
                    		
                    		
                    		for (int i=0, size=friendsArray.length(); i<size; i++) {
                    			
                    			try {
	                				JSONObject friendJson=friendsArray.optJSONObject(i);
	                				KakaoUser friend=new KakaoUser();
	                				friend.userId=friendJson.getString("user_id");
	                				friend.nickname=friendJson.getString("nickname");
	                				friend.profileImageUrl=friendJson.optString("profile_image_url");
	                				friend.hashedTalkUserId=friendJson.optString("hashed_talk_user_id");
	                				friend.hasMessageBlocked=friendJson.getBoolean("message_blocked");
	                				friend.isAppFriend=true;
	                				
	                				// For "friends_info" entries the sign of user_id decides the
	                				// flag: "-12" gives isAppFriend false, "34" gives true.
	                				if (friend.userId.startsWith("-"))
	                					friend.isAppFriend=false;
	                				else
	                					friend.isAppFriend=true;
	                				
	                				friends.add(friend);
	                			} 
		                		catch (JSONException je) {
		        					je.printStackTrace();
		        				}
                    		}
                    		
                    		// Ends the login chain. The token comes from preferences through
                    		// getAccessToken, and it is sent with the user from getLocalUser and
                    		// the merged list.
                    		loginOnComplete(getAccessToken(), localUser, friends);
                            
                    	}
                        
                    }    
                    
                    @Override
                    public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
                        Log.d(TAG, "getFriends() onError() : - httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
                        loginOnError(kakaoStatus);
                    }
                });
                
            } 
        });
    }
    
    /**
     * Sends a text message to receiverId. The launch target is described by two platform entries,
     * Android phone and iOS phone, both carrying the same exeUrl, and the outcome goes to the
     * native send callbacks.
     */
    public void sendTextMessage(final String messageText, final String receiverId, final String exeUrl) {
    
    	activity.runOnUiThread(new Runnable()
	    {
			@Override
			public void run() {	
				
		    	ArrayList<Map<String, String>> executeurlInfo = new ArrayList<Map<String, String>>();
		    	
		    	Map<String, String> exeUrlInfoAndroid = new HashMap<String, String>();
		    	exeUrlInfoAndroid.put("os", "android");
		    	exeUrlInfoAndroid.put("devicetype", "phone");
		    	exeUrlInfoAndroid.put("executeurl", exeUrl);				
		    	executeurlInfo.add(exeUrlInfoAndroid);
		    	
		    	Map<String, String> exeUrlInfoIos = new HashMap<String, String>();
		    	exeUrlInfoIos.put("os", "ios");
		    	exeUrlInfoIos.put("devicetype", "phone");
		    	exeUrlInfoIos.put("executeurl", exeUrl);
		    	executeurlInfo.add(exeUrlInfoIos);
				
		
		        kakao.sendMessage(context, 
		        		new KakaoResponseHandler(context) {
		                    @Override
		                    public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
		                        sendMessageOnComplete();
		                    }
		                    @Override
		                    public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
		                        Log.d(TAG, "sendMessage() error! - httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
		                        sendMessageOnError(kakaoStatus);
		                    }
	                	}, 
	                	receiverId, false, messageText, executeurlInfo);
		
			}// run()
	    });
    }

    /**
     * Reports a payment to the SDK on the UI thread. Success is ignored and errors are only
     * logged, so native code gets no callback either way.
     */
    public void sendPaymentInfo(final String platformName, final float price, final String currency) {

    	activity.runOnUiThread(new Runnable()
	    {
			@Override
			public void run() {
				
				kakao.sendPaymentInfo(new KakaoResponseHandler(context) {
	
			            @Override
			            public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
			            	
			            }
			
			            @Override
			            public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
			                Log.d(TAG, "sendPaymentInfo() error! - httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
			            }
			        }, platformName, price, currency); 
			}
	    });

    }
    
    /**
     * Only logs; nothing is sent to the SDK or native code.
     */
    public void postStory() {
    	Log.d(TAG, "postStory() - not supported yet.");
    }

    /**
     * Native callbacks, each invoked from inside an SDK response handler; the error variants
     * receive only the Kakao status code.
     */
    private native void loginOnComplete(String accessToken, KakaoUser localUser, ArrayList<KakaoUser> friends);
    private native void loginOnError(int kakaoStatus);

    private native void logoutOnComplete();
    private native void logoutOnError(int kakaoStatus);
    
    private native void unregisterOnComplete();
    private native void unregisterOnError(int kakaoStatus);
    
    private native void sendMessageOnComplete();
    private native void sendMessageOnError(int kakaoStatus);
    
    /**
     * Non-static inner class, so each instance is tied to a KakaoLib. Fields are public and are
     * filled either through the full constructor or field by field, as getFriends does.
     */
    public class KakaoUser {
    	
    	public String userId;
    	public String nickname;
    	public String profileImageUrl;
    	public String hashedTalkUserId;
    	/**
    	 * For friends_info entries this is derived from the sign of user_id; for app friends and
    	 * the local user it is always true.
    	 */
    	public boolean isAppFriend;//user_id
    	public boolean hasMessageBlocked;//message_blocked
    	
    	public KakaoUser() {	
    	}
    	
    	/**
    	 * The argument order puts hasMessageBlocked before isAppFriend, the reverse of the field
    	 * assignments below.
    	 */
    	public KakaoUser(String userId, String nickname, String profileImageUrl, String hashedTalkUserId, boolean hasMessageBlocked, boolean isAppFriend) {
    		
    		this.userId=userId;
    		this.nickname=nickname;
    		this.profileImageUrl=profileImageUrl;
    		this.hashedTalkUserId=hashedTalkUserId;
    		this.isAppFriend=isAppFriend;
    		this.hasMessageBlocked=hasMessageBlocked;
    		
    	}
    }
    
}
