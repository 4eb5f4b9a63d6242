/*
 * Bridges the Facebook Android SDK to native code: it builds and opens the active Session, shows
 * the app-request dialog, and fetches the signed-in user's profile, reporting results through the
 * native methods declared at the bottom. SDK work is posted to the UI thread with runOnUiThread,
 * but results are not delivered there; each listener wraps its native call in a Runnable and adds
 * it to a concurrent queue that poll() drains on whatever thread calls it. Callers must call
 * setActivity before the methods that use the activity, and startSession before sendRequest, which
 * otherwise returns -1. Sign-in and publish reauthorization both end in the same me request and so
 * report through the signIn callbacks.
 */
package com.king.libsocial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphUser;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FacebookLib {

	private int mFacebookAndroidObject;
	
	private Activity mActivity;
	
    /**
     * Starts the dialog id counter at zero so the first sendRequest returns 1, and creates the
     * result queue that SDK listeners write from the UI thread and poll reads from the caller's
     * thread.
     */
    public FacebookLib(int facebookAndroidObject) {
		Log.e("FacebookLib", "FacebookLib()");
		mDialogIdCounter = 0;
		mFacebookAndroidObject = facebookAndroidObject;
		mMainThreadCallbacks = new ConcurrentLinkedQueue<Runnable>();
	}
    
    /**
     * Must be set before startSession, signIn, sendRequest, reauthorizeForPublish or
     * onActivityResult, since all of them use the activity without a null check.
     */
    public void setActivity(Activity activity) {
    	mActivity = activity;
    }
    
	/**
	 * Forwards results of activities launched for login or reauthorization to the active session
	 * so its status callback fires; nothing happens if no session exists.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Session session = Session.getActiveSession();
		if (session != null) {
		    session.onActivityResult(mActivity, requestCode, resultCode, data);
		}
	}
    
	/**
	 * Builds a session for the given app id and makes it the active one; only when a cached token
	 * was loaded (CREATED_TOKEN_LOADED) is it opened right away, without UI. The Facebook object
	 * is bound to the same session because sendRequest shows its dialog through it.
	 */
	public void startSession(String appId) {
		
        Log.e("FacebookLib", "startSession()");
        
        Session session = new Session.Builder(mActivity).setApplicationId(appId).build();
        Session.setActiveSession(session);
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
            session.open();
        }

		mFacebook = new Facebook(appId);
		mFacebook.setSession(session);
	}
	
	/**
	 * Reports false both when no active session exists and when one exists but is not open.
	 */
	public boolean isSessionValid() {
		
		boolean isSessionValid = false;
		
        Session session = Session.getActiveSession();
        if (session != null) {
        	
        	isSessionValid = session.isOpened();
        }
        
        return isSessionValid;
	}
	
	/**
	 * Returns the id for this dialog, or -1 without showing anything if startSession has not run;
	 * the outcome arrives later through one of the sendRequest native callbacks carrying the same
	 * id.
	 */
	public int sendRequest(String to, String title, String message, String data) {
		
        Log.e("FacebookLib", "sendRequest()");
		
        int currentId = -1;
        
        if (mFacebook != null) {
        	
        	// Pre-increment makes ids start at 1, so they never collide with the -1 failure value.
        	currentId = ++mDialogIdCounter;
        	
        	final Bundle parameters = new Bundle();
        	parameters.putString("to", to);
        	// Title is cut to at most 50 characters and message to 255; a 60-character title keeps
        	// its first 50, a shorter one is kept whole.
        	parameters.putString("title", title.substring(0, Math.min(50, title.length())));
        	parameters.putString("message", message.substring(0, Math.min(255, message.length())));
        	parameters.putString("data", data);
        	parameters.putString("frictionless", "1");

        	final int finalCurrentId = currentId;
        	
        	mActivity.runOnUiThread(new Runnable() {
        		public void run() {
            		
        			mFacebook.dialog(mActivity, "apprequests", parameters, 
        				new Facebook.DialogListener() {

        					// Captured in a listener field so each callback reports the id of the
        					// dialog that produced it, even if more requests are sent meanwhile.
        					final int currentId = finalCurrentId;
        					
        					@Override
							public void onComplete(final Bundle values) {
								
								// Queued rather than called directly so the native side only
								// receives results inside poll.
								mMainThreadCallbacks.add(
									new Runnable() {
										
										public void run() {
						
											// The dialog returns recipients as keys to[0], to[1]
											// and so on; they are joined with commas until the
											// first missing index, so to[0]=11 and to[1]=22 give
											// "11,22". A completion without to[0] is reported as a
											// cancel.
											if (values.containsKey("to[0]")) {
												
												StringBuffer friendIds = new StringBuffer();
												int i = 0;
												while (values.containsKey("to[" + i + "]")) {
													if (friendIds.length() > 0) {
														friendIds.append(",");
													}
													friendIds.append(values.getString("to[" + i + "]"));
													i++;
												}
												
												sendRequestOnComplete(currentId, friendIds.toString());
												
											} else {
												
												sendRequestOnCancel(currentId);
											}
										}
									}
								);
							}
        		
        					@Override
							public void onCancel() {
								
								mMainThreadCallbacks.add(
									new Runnable() {
										
										public void run() {
											
											sendRequestOnCancel(currentId);
										}
									}
								);
							}
        		
        					@Override
							public void onError(final DialogError e) {
								
								mMainThreadCallbacks.add(
									new Runnable() {
										
										public void run() {
											
											sendRequestOnError(currentId, e.toString());
										}
									}
								);
							}

        					@Override
							public void onFacebookError(final FacebookError e) {
								
								mMainThreadCallbacks.add(
									new Runnable() {
										
										public void run() {
											
											sendRequestOnFacebookError(currentId, e.getErrorCode(), e.getErrorType());
										}
									}
								);
							}
		
        				}
        			);
        		}
        	});
        }
		
        return currentId;
	}
	
	private Facebook mFacebook;
	
	private Queue<Runnable> mMainThreadCallbacks;
	
	private int mDialogIdCounter;
	
	/**
	 * Runs queued results in insertion order on the calling thread until the queue is empty,
	 * including any added while it runs.
	 */
	public void poll() {
		
        for(;;) {
        	Runnable runnable = mMainThreadCallbacks.poll();
        	if (runnable == null) {
        		break;
        	}
        	runnable.run();
        }
	}
	
	/**
	 * Fetches the current user's profile on the UI thread and queues either signInOnComplete or
	 * signInOnError for poll.
	 */
	private void signInGetMeRequest() {
		
        mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		        Session session = Session.getActiveSession();

		        Request.executeMeRequestAsync(
		        	session,
		        	new Request.GraphUserCallback() {
					
		        		@Override
						public void onCompleted(GraphUser user, Response response) {
							
							if (user != null) {
								
								// Long.parseLong throws NumberFormatException on a non-numeric id;
								// missing text fields become empty strings so native code receives
								// no null strings.
								final long id = Long.parseLong(user.getId());
								final String name = user.getName() != null ? user.getName() : "";
								final String firstName = user.getFirstName() != null ? user.getFirstName() : "";
								final String lastName = user.getLastName() != null ? user.getLastName() : "";
								final String link = user.getLink() != null ? user.getLink() : "";
								final String username = user.getUsername() != null ? user.getUsername() : "";
								
								mMainThreadCallbacks.add(
									new Runnable() {
										
										public void run() {
	
											signInOnComplete(id, name, firstName, lastName, link, username);
										}
									}
								);
								
				      	      } else {
				      	    	  
				      	    	  mMainThreadCallbacks.add(
										new Runnable() {

											public void run() {
												signInOnError("MeRequest failed");
				      	    	  			}
				      	    	  		}
				      	    	  );
							} 
						}
		        	}
		         );
			}
        });
	}
	
	/**
	 * With an already open session it skips login and fetches the profile; otherwise it opens the
	 * active session for reading with the given permissions on the UI thread, and the status
	 * callback decides what to report.
	 */
	public void signIn(final String[] permissions) {
		
		Log.e("FacebookLib", "signIn()");
		
		if (isSessionValid()) {
			
			// get me and return result
			signInGetMeRequest();
			
		} else {
			
	        mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
			        Session session = Session.getActiveSession();
			        
			        Session.OpenRequest openRequest = new Session.OpenRequest(mActivity);
			        openRequest.setCallback(new Session.StatusCallback() {

				        // callback when session changes state
				        @Override
				        public void call(Session session, SessionState state, Exception exception) {

				        	// OPENING is an intermediate state and reports nothing; a failed login
				        	// is reported as a cancel when the SDK signals user cancellation and as
				        	// an error otherwise, and both opened states lead to the profile request.
				        	if (state == SessionState.OPENING) {
				        		// do nothing
				        	} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
				        		
				        		if (exception instanceof FacebookOperationCanceledException) {
				        			
				        			// user cancelled
				        			mMainThreadCallbacks.add(
		      	    					new Runnable() {
		
		      	    						public void run() {
		      	    							signInOnCancel();
		      	    						}
		      	    					}
		      	    				);
				        		} else {
				        			// any other failure, such as a network or authorization error
				        			mMainThreadCallbacks.add(
				        				new Runnable() {
				        					public void run() {
				        						signInOnError(String.valueOf(exception));
				        					}
				        				}
				        			);
				        		}
				        		
				    		} else if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
				    			
				      	    	// get me and return result
								signInGetMeRequest();
				      	      
				    		} else {
				                Log.d("FictionFactory", "Unexpected SessionState: " + state.name());
				            }
			           }
			        });
			        openRequest.setPermissions(Arrays.asList(permissions));
			        
			        // The OpenRequest's activity is where the login result returns, which is why
			        // onActivityResult must be forwarded to the session.
			        session.openForRead(openRequest);
				}
	        });
		}
	}

	/**
	 * Asks the active session for extra publish permissions; success re-runs the profile request,
	 * cancellation queues signInOnCancel and any other failure signInOnError, so results arrive
	 * through the same native callbacks as signIn.
	 */
	public void reauthorizeForPublish(final String[] permissions) {
		
        mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		        Session session = Session.getActiveSession();
		        
				final Session.ReauthorizeRequest reauthRequest =
						new Session.ReauthorizeRequest(mActivity, Arrays.asList(permissions));
				reauthRequest.setCallback(new Session.StatusCallback() {

			        // callback when session changes state
			        @Override
			        public void call(Session session, SessionState state, Exception exception) {

			        	if (state == SessionState.OPENING) {
			        		// do nothing
			        	} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
			        		
			        		if (exception instanceof FacebookOperationCanceledException) {
			        			
			        			// user cancelled
			        			mMainThreadCallbacks.add(
	      	    					new Runnable() {
	
	      	    						public void run() {
	      	    							signInOnCancel();
	      	    						}
	      	    					}
	      	    				);
			        		} else {
			        			// any other failure, such as a network or authorization error
			        			mMainThreadCallbacks.add(
			        				new Runnable() {
			        					public void run() {
			        						signInOnError(String.valueOf(exception));
			        					}
			        				}
			        			);
			        		}
			        		
			    		} else if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
			    			
			      	    	// get me and return result
							signInGetMeRequest();
			      	      
			    		} else {
			                Log.d("FictionFactory", "Unexpected SessionState: " + state.name());
			            }
			           }
			        });
				
				session.reauthorizeForPublish(reauthRequest);
			}
	    });
	}
	
	/**
	 * Closes the session and clears its cached token, so a later startSession will not find a
	 * loaded token to reopen.
	 */
	public void signOut() {
		
		Log.e("FacebookLib", "signOut()");
		
        Session session = Session.getActiveSession();
        if (session != null) {
        	session.closeAndClearTokenInformation();
        }
	}
	
	/**
	 * Returns null when no active session exists.
	 */
	public String getAccessToken() {
		
		Session session = Session.getActiveSession();
		return (session != null) ? session.getAccessToken() : null;
	}
	
	/**
	 * Native entry points implemented outside Java; this class calls them only from runnables
	 * drained by poll.
	 */
	private native void signInOnComplete(long id, String name, String firstName, String lastName, String link, String username);
	private native void signInOnError(String message);
	private native void signInOnFacebookError(int errorCode, String errorType);
	private native void signInOnCancel();
	
	private native void sendRequestOnComplete(int dialogId, String friendIds);
	private native void sendRequestOnError(int dialogId, String message);
	private native void sendRequestOnFacebookError(int dialogId, int errorCode, String errorType);
	private native void sendRequestOnCancel(int dialogId);
}
