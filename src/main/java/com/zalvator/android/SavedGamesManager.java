/*
 * Connects a Unity game to Google Play Games saved-game snapshots for one named save and reports
 * outcomes back to Unity through UnitySendMessage calls to the HMGOSavedGames object. Each of the
 * six request methods first checks the GoogleApiClient. When connected, it starts the matching
 * do-method. Otherwise it stores the request in the single static _nextExecution slot and, if
 * idle, starts a connect, so that onConnected can run the request through ExecuteNextTask. The
 * do-methods run blocking snapshot calls in an ExceptionHandlerAsyncTask and turn the resulting
 * status codes into the listener callbacks in onPostExecute. State is shared through static
 * fields: the pending bytes and description, the conflict id, and the last seen modification
 * timestamp that doCommitSave compares against to detect server changes.
 */
package com.zalvator.android;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.buongiorno.wrapper.StartActivity;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.Plus;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The class is both the client's callback target and its own SavedGamesListener. The do-methods
 * call the listener methods below directly, and those forward to Unity.
 */
public class SavedGamesManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SavedGamesListener {
    private static final String LOGTAG = "AAIDHelper";
    /**
     * These three values go to getSelectSnapshotIntent as the add-button flag, the delete flag and
     * the maximum number of snapshots shown. With a limit of 1, the picker lists at most one save.
     */
    private static final boolean SAVED_GAMES_UI_SHOW_SAVE_BUTTON = false;
    private static final boolean SAVED_GAMES_UI_SHOW_DELETE_BUTTON = false;
    private static final int SAVED_GAMES_UI_SNAPSHOTS_DISPLAY_LIMIT = 1;
    
    /**
     * Created lazily by instance(). The constructor is private, so this is the only instance, and
     * its instance fields (client, activity, file name, title) are shared by every caller.
     */
    private static SavedGamesManager _instance = null;
    
    /**
     * ConnectApi connects while _connectionRetries is at most this value. With 1, it makes at most
     * two connect calls between resets.
     */
    private static final int MAX_CONNECTION_RETRIES = 1;
    /**
     * Upper bound in seconds for each await on a snapshot call. Awaits add up:
     * doResolveConflictingSave awaits an open, a resolve and a commit, so it can block for up to
     * 30 seconds.
     */
    private static final int TIMEOUT_SECONDS = 10;
    /**
     * Set by ResolveConflictingSave and compared, ignoring case, with the conflict id that the
     * reopen in doResolveConflictingSave reports.
     */
    private static String _conflictId = "";
    /**
     * Bytes of the latest commit or resolve request. The background task reads this field when it
     * runs, so a newer request made before then replaces what gets written.
     */
    private static byte[] _saveData = null;
    /**
     * Blocks repeat picker requests: doOpenSavedGamesUI does nothing while this is true, and the
     * picker task's onPostExecute sets it back to false.
     */
    private static boolean _bSavedGamesUIOpening = false;
    
    /**
     * Built once by GoogleApiClient() and kept across initialize and deinitialize calls. It is
     * null until the first initialize, and the six request methods and deinitialize dereference it
     * without a null check.
     */
    private GoogleApiClient _GoogleApiClient = null;
    /**
     * Default Games options handed to addApi when the client is built; since the client is built
     * once, changing them later does not affect it.
     */
    Games.GamesOptions mGamesApiOptions = Games.GamesOptions.builder().build();
    private Activity _unityActivity = null;
    /**
     * True once the client has this object as its callbacks. It is set when the builder receives
     * them, so RegisterCallbacks does not register them a second time.
     */
    private boolean _callbacksRegistered = false;
    /**
     * Static, so EnableDebug turns logging on for the whole process; nothing in this class sets it
     * back to false.
     */
    private static boolean _debug = false;
    /**
     * Set by LoadSave, DeleteSave and OpenSavedGamesUI, and cleared by OpenSave, CommitSave and
     * ResolveConflictingSave. onConnectionFailed starts sign-in resolution only while it is set,
     * so it follows whichever request came last.
     */
    private static boolean _forceAuthOnFail = false;
    
    /**
     * Unity GameObject that receives every UnitySendMessage call in this class; the message names
     * used below are the methods invoked on it.
     */
    public static final String UNITY_GAMEOBJECT_RECEIVER = "HMGOSavedGames";
    
    /**
     * One pending slot, not a queue. A request made while disconnected or connecting overwrites
     * any earlier pending one, and ExecuteNextTask resets it to None after dispatch.
     */
    private static NextExecutionEnum _nextExecution = NextExecutionEnum.None;
    /**
     * Snapshot description written together with the pending bytes by writeSnapshot and by the
     * resolve path.
     */
    private static String _objectivesCompleted = "";
    /**
     * Last modification time this client has seen for the save, or -1 when none has been recorded
     * since initialize. Open, load, a successful commit and resolve update it, and doCommitSave
     * compares it with the server copy before writing.
     */
    private static long _lastModifiedTimeStamp = -1;
    
    /**
     * Connect attempts since the last reset. initialize resets it, as does any request that finds
     * the client neither connected nor connecting.
     */
    private static int _connectionRetries = 0;
    
    /**
     * Both come from initialize: _saveFilename is the snapshot name every do-method opens, and
     * _titleUI is the picker title.
     */
    private String _saveFilename = null;
    private String _titleUI = null;
    
    /**
     * Which do-method ExecuteNextTask runs on the next onConnected; None means nothing is pending.
     */
    private enum NextExecutionEnum
    {
    	None,
    	OpenSave,
    	CommitSave,
    	ResolveConflict,
    	LoadSave,
    	DeleteSave,
    	ShowSavedGamesUI
    }
    
    /**
     * Outcome of doCommitSave's background step. Success means the commit was written, and
     * Conflict means the open reported a server conflict. OpenSaveDiff means the server copy
     * changed since it was last seen, and Exception covers any other open or commit status.
     */
    private enum CommitResult
    {
    	Exception,
    	Conflict,
    	Success,
    	OpenSaveDiff
    }
    
    /**
     * Carries doCommitSave's result to onPostExecute. For Conflict, snapshot1 is the opened
     * snapshot, snapshot2 is the conflicting one and conflictId is its id. For OpenSaveDiff,
     * snapshot1 is the server contents and snapshot2 is the pending bytes.
     */
    private class SnapshotCommitted
    {
    	CommitResult status;
  	    byte[] snapshot1 = null;
  	    byte[] snapshot2 = null;
  	    String conflictId;
    }
    
    /**
     * Result of doResolveConflictingSave, where status is a GamesStatusCodes value. On a further
     * conflict, data, conflictData and conflictId are filled; on a written resolve, data holds the
     * bytes that were written.
     */
    private class ConflictSnapshotResult<T>
    {
    	T status;
  	    byte[] data = null;
  	    byte[] conflictData = null;
  	    String conflictId = null;
    }
    
    /**
     * Status code and contents from an open, used by doOpenSave and doLoadSave. data stays null
     * when no snapshot came back or the read failed.
     */
    private class LoadedSnapshotResult<T>
    {
    	public T status;
  	    public byte[] data = null;
    }
    
    /**
     * Private so that instances come only from instance().
     */
    private SavedGamesManager()
    {
    }
    
    /**
     * Creates the instance on the first call and returns the same one afterwards. It does nothing
     * else, so initialize must still be called before any request.
     */
    public static SavedGamesManager instance()   {
    	if (_instance == null) {
    		_instance = new SavedGamesManager();
    	}
    	return _instance;
    }
    
    /**
     * Stores the activity, file name and picker title, resets the per-session counters and builds
     * the client on the first call only. A later call with another activity updates
     * _unityActivity, which the picker and sign-in resolution use, but the client stays bound to
     * the activity it was built with. No connect happens here; the first request starts it.
     */
    public void initialize(Activity unityActivity, String filename, String titleUI)
    {
    	try {
	        if (_instance == null) {
	        	if (_debug) {	Log.e(LOGTAG, "Singleton not initialized."); }
	        	return;
	        }
	        _unityActivity = unityActivity;
	        _saveFilename = filename;
	        _titleUI = titleUI;
	        // Per-session state is reset. The timestamp of -1 turns off the commit mismatch check
	        // until the next open, load, commit or resolve.
	        _connectionRetries = 0;
	        _conflictId = "";
	        _bSavedGamesUIOpening = false;
	    	_lastModifiedTimeStamp = -1;
	        
	        // Builds the client only if none exists yet.
	        GoogleApiClient();
    	}
    	catch (Exception ex) {
    		onExceptionRaised(ex);
    	}
	}
	
	/**
	 * Disconnects and drops the activity but keeps the client object, so a later initialize reuses
	 * it. Must follow initialize, because _GoogleApiClient is dereferenced here.
	 */
	public void deinitialize()
    {
		if (_GoogleApiClient.isConnected()) {
			_GoogleApiClient.disconnect();
		}
		_unityActivity = null;
    }
	
	/**
	 * Static accessors for the pending-request slot; setNextExecution also logs the new value in
	 * debug mode.
	 */
	public static NextExecutionEnum getNextExecution() {
		return _nextExecution;
	}
	
	public static void setNextExecution(NextExecutionEnum nextExecution) {
		if (_debug) {	Log.i(LOGTAG, "Next execution is set to: " + nextExecution.toString() ); }
		_nextExecution = nextExecution;
	}
	
	public boolean isDebugEnabled() {
		return _debug;
	}
	
	public void EnableDebug() {
		_debug = true;
	}
	
	/**
	 * Builds the client with the Games, Drive, Plus and AppStateManager APIs and their scopes,
	 * passing this object as both the connection and the failure callback, which is why
	 * _callbacksRegistered is set right after. It neither connects nor rebuilds an existing
	 * client.
	 */
	private void GoogleApiClient()
	{
		if (_GoogleApiClient == null) {
			_GoogleApiClient = new GoogleApiClient.Builder(_unityActivity, this, this)
				.addApi(Games.API, mGamesApiOptions)
				.addApi(Drive.API) 
				.addApi(Plus.API)
				.addApi(AppStateManager.API)
				.addScope(Games.SCOPE_GAMES) 
				.addScope(Drive.SCOPE_APPFOLDER)
				.addScope(Plus.SCOPE_PLUS_PROFILE)
				.addScope(AppStateManager.SCOPE_APP_STATE)
				.build();
			_callbacksRegistered = true;
			if (_debug) {	Log.i(LOGTAG, "Created GoogleApiClient."); }
		}
	}
	
	/**
	 * Registers this object on the client only when _callbacksRegistered is false. Building the
	 * client here already sets that flag, so for such a client the call changes nothing.
	 */
	private void RegisterCallbacks()
	{
		if (_GoogleApiClient != null)
        {
	   		if (_callbacksRegistered == false)
	   		{
	   			_GoogleApiClient.registerConnectionCallbacks(this);
	   			_GoogleApiClient.registerConnectionFailedListener(this);
	   			if (_debug) {	Log.i(LOGTAG, "Registered callbacks."); }
	   			_callbacksRegistered = true;
	   		}
        }
        else if (_debug) {	Log.i(LOGTAG, "GoogleApiClient has not yet been created."); }
	}
	
	/**
	 * Starts a connect while fewer than two attempts have been made since the last reset. Example:
	 * a request resets _connectionRetries to 0 and calls here, so connect runs and the count
	 * becomes 1. A second call connects again and makes it 2, and a third call does nothing until
	 * a request or initialize resets it. The count rises even when the client is already connected
	 * and connect is skipped.
	 */
	public void ConnectApi()
	{
		try {
			if (_debug) {	Log.i(LOGTAG, "Connection retried : " + _connectionRetries); }
			if (_connectionRetries <= MAX_CONNECTION_RETRIES)
			{
				if (_debug) {	Log.i(LOGTAG, "Execute next (DoConnection): " + getNextExecution().toString() ); }
				
				// Ensures this object receives onConnected, which runs the pending request.
				RegisterCallbacks();
		        if (_GoogleApiClient != null) {
			        if (_GoogleApiClient.isConnected() == false) {
			        	if (_debug) {	Log.i(LOGTAG, "Connecting..."); }
			        	_GoogleApiClient.connect();
			        }
		        }
		        _connectionRetries += 1;
			}
		}
		catch (Exception ex) {
    		onExceptionRaised(ex);
    	}
	}
	
	/**
	 * Replaces the snapshot's contents with data, sets the description, then commits and closes
	 * the snapshot, blocking up to TIMEOUT_SECONDS. Callers read the new modification timestamp
	 * from the returned metadata to keep _lastModifiedTimeStamp current; the snapshot is closed
	 * afterwards and is not used again.
	 */
	private Snapshots.CommitSnapshotResult writeSnapshot(Snapshot snapshot, String description, byte[] data) {
		if (_debug) {	Log.i(LOGTAG, "Writing snapshot : " + description + " | " + data.length + " length"); }
		
	    // Set the data payload for the snapshot
	    snapshot.getSnapshotContents().writeBytes(data);
	
	    // Create the change operation
	    SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
	    	.setPlayedTimeMillis(-1)
	        .setDescription(description)
	        .build();
	
	    // Commit the operation
	    return Games.Snapshots.commitAndClose(_GoogleApiClient, snapshot, metadataChange).await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
	}
	
	/**
	 * Requests the save's contents, with three cases. If the client is neither connected nor
	 * connecting, the retry count is reset, OpenSave is queued and a connect starts. If it is
	 * connected, doOpenSave runs now. If it is connecting, the request is only queued and
	 * onConnected runs it. The other request methods follow the same pattern with their own slot
	 * value. Clearing _forceAuthOnFail means a failed connect here is only reported and never
	 * opens sign-in.
	 */
	public void OpenSave() {
		try {
			_forceAuthOnFail = false;
			boolean isConnectingOrDoConnection = true;
	        if (_GoogleApiClient.isConnected() == false && _GoogleApiClient.isConnecting() == false) {
	                isConnectingOrDoConnection = false;
	                _connectionRetries = 0;
	        }
	
	        if (!isConnectingOrDoConnection) {
	                if (_debug) {	Log.i(LOGTAG, "OpenSave: is not connected.");	}
	                setNextExecution(NextExecutionEnum.OpenSave);
	                
	                ConnectApi();
			}
			else {				
				if (_GoogleApiClient.isConnected()) {
					if (_debug) {	Log.i(LOGTAG, "OpenSave: is connected."); }
					doOpenSave();
				}
				else {
					if (_debug) {	Log.i(LOGTAG, "OpenSave: is currently connecting..."); }
					//Set next execution
					setNextExecution(NextExecutionEnum.OpenSave);
					//Will try to execute once we're connected
				}
			}
		}
		catch (Exception ex) {
    		onExceptionRaised(ex);
    	}
	}
	
	/**
	 * Reloads the snapshot list from the server, ignoring that result, then opens the save with
	 * creation allowed, so a missing save is created rather than reported. The open's status and
	 * contents go to onPostExecute.
	 */
	private void doOpenSave() {
		ExceptionHandlerAsyncTask<Void, Void, LoadedSnapshotResult<Integer>> task = new ExceptionHandlerAsyncTask<Void, Void, LoadedSnapshotResult<Integer>>() {
		    @Override
		    protected LoadedSnapshotResult<Integer> safeDoInBackground(Void... params) {
		    	LoadedSnapshotResult<Integer> snapshotResult = new LoadedSnapshotResult<Integer>();
				if (_debug) {	Log.i(LOGTAG, "OpenSave: Refresh server cache"); }
				Games.Snapshots.load(_GoogleApiClient, true).await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
				
				if (_debug) {	Log.i(LOGTAG, "OpenSave: Opening snapshot " + _saveFilename); }
				Snapshots.OpenSnapshotResult result = Games.Snapshots.open(_GoogleApiClient, _saveFilename, true).await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
				snapshotResult.status = result.getStatus().getStatusCode();
				if (_debug) {	Log.i(LOGTAG, "OpenSave: Status: " + result.getStatus().getStatusCode() ); }
				if (_debug) {	Log.i(LOGTAG, "OpenSave: Status message: " + result.getStatus().getStatusMessage() ); }
				Snapshot snapshot = result.getSnapshot();
				if (snapshot != null) {
		    		
					// Recorded before the read, so even when reading fails, the next commit
					// compares against this server copy.
					_lastModifiedTimeStamp = snapshot.getMetadata().getLastModifiedTimestamp();
		    		
		    		if (_debug) {	Log.e(LOGTAG, "OpenSave: opened " + snapshot.getMetadata().getDescription() ); }
			    	try
			    	{
			    		snapshotResult.data = snapshot.getSnapshotContents().readFully();
			    	}
			    	catch (IOException ex)
			    	{
			    		// data stays null, so onPostExecute also reports a null snapshot after
			    		// this.
			    		onExceptionRaised(ex);
			    	}
		    	}
		    	else
		    	{
		    		if (_debug) {	Log.e(LOGTAG, "OpenSave: Error while processing snapshot, snapshot is null."); }
		    		snapshotResult.data = null;
		    	}
		    	return snapshotResult;
		    }

			// The null check runs before the status branches, so any status that left no readable
			// snapshot is reported through onExceptionRaised, not onOpenSaveFailed. A conflict
			// status counts as success and sends the opened snapshot's contents. Empty contents
			// are passed as null, which onOpenSaveSucceeded turns into an empty string.
			@Override
			protected void onPostExecute(ExceptionHandlerResult<LoadedSnapshotResult<Integer>> result) {				
				if (result.hasThrownException()) {
					onExceptionRaised(result.getException());
				}
				else {		
					LoadedSnapshotResult<Integer> snapshotResult = result.getResult();
					if (_debug) {	Log.i(LOGTAG, "OpenSave: is data null? " + (snapshotResult.data == null)  ); }
					if (snapshotResult.data != null && _debug) {	Log.i(LOGTAG, "OpenSave: is data length: " + snapshotResult.data.length  ); }
					
					if (snapshotResult.data == null) {
						onExceptionRaised(new Exception("OpenSave: Snapshot is null: " + _saveFilename));
					}
					else if (snapshotResult.status == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
		    			if (_debug) {	Log.i(LOGTAG, "OpenSave: Error, snapshot not found"); }
		    			onOpenSaveFailed("Snapshot not found.");
		    		}
		    		else if (snapshotResult.status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
		    			if (_debug) {	Log.i(LOGTAG, "OpenSave: Error, snapshot contents unavailable"); }
		    			onOpenSaveFailed("Snapshot contents unavailable.");
		    		}
		    		else if (snapshotResult.status == GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE) {
		    			if (_debug) {	Log.i(LOGTAG, "OpenSave: Error, snapshot folder unavailable"); }
		    			onOpenSaveFailed("Snapshot folder unavailable.");
		    		}
		    		else if (snapshotResult.status == GamesStatusCodes.STATUS_OK || snapshotResult.status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
		    			if (snapshotResult.data.length == 0) {
		    				onOpenSaveSucceeded(null);
		    			}
		    			else {
		    				onOpenSaveSucceeded(snapshotResult.data);
		    			}
	    			}
		    		else {
		    			onExceptionRaised(new Exception("OpenSave: Unexpected exception opening snapshot: " + _saveFilename));
		    		}
				}
			}
		};
		task.execute();
	}
	
	/**
	 * Queues or runs a resolution using the caller's bytes, description and a conflict id
	 * previously sent to Unity by onConflictResolution. All three are stored in static fields
	 * before the connection check, so they are in place whether the task runs now or from
	 * onConnected.
	 */
	public void ResolveConflictingSave(String conflictId, byte[] data, String objectivesCompleted) {
		try {
			_forceAuthOnFail = false;
			_saveData = data;
			_objectivesCompleted = objectivesCompleted;
			_conflictId = conflictId;
			boolean isConnectingOrDoConnection = true;
	        if (_GoogleApiClient.isConnected() == false && _GoogleApiClient.isConnecting() == false) {
	                isConnectingOrDoConnection = false;
	                _connectionRetries = 0;
	        }
	
	        if (!isConnectingOrDoConnection) {
	                if (_debug) {	Log.i(LOGTAG, "Commit: is not connected.");	}
	                setNextExecution(NextExecutionEnum.ResolveConflict);
	                
	                ConnectApi();
			}
			else {
				if (_GoogleApiClient.isConnected()) {
					if (_debug) {	Log.i(LOGTAG, "Commit: is connected."); }
					doResolveConflictingSave();
				}
				else {
					if (_debug) {	Log.i(LOGTAG, "Commit: is currently connecting..."); }
					//Set next execution
					setNextExecution(NextExecutionEnum.ResolveConflict);
					//Will try to execute once we're connected
				}
			}
		}
		catch (Exception ex) {
    		onExceptionRaised(ex);
    	}
	}
	
	/**
	 * Reopens the save with creation allowed and resolves only if the open reports the stored
	 * conflict id. It writes the pending bytes into the opened snapshot and calls resolveConflict
	 * with that snapshot's id. A further conflict sends the new id and both sides back to Unity
	 * for another round; otherwise the resolved snapshot is written again and the commit status
	 * decides the outcome.
	 */
	private void doResolveConflictingSave() {
		ExceptionHandlerAsyncTask<Void, Void, ConflictSnapshotResult<Integer>> task = new ExceptionHandlerAsyncTask<Void, Void, ConflictSnapshotResult<Integer>>() {
		    @Override
		    protected ConflictSnapshotResult<Integer> safeDoInBackground(Void... params) {
		    	ConflictSnapshotResult<Integer> snapshotResult = new ConflictSnapshotResult<Integer>();
		    	
		    	// Set when the open conflict is not the one the caller resolved
		    	boolean failSnapshot = false;
				if (_debug) {	Log.i(LOGTAG, "ResolveConflict: Opening snapshot " + _saveFilename); }
				Snapshots.OpenSnapshotResult result = Games.Snapshots.open(_GoogleApiClient, _saveFilename, true).await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
				
				if (_debug) {	Log.i(LOGTAG, "ResolveConflict: recently opened conflictId: " + result.getConflictId()); }
				if (_debug) {	Log.i(LOGTAG, "ResolveConflict: our conflictId: " + _conflictId); }
				
				// equalsIgnoreCase returns false for a null id, so an open that reports no
				// conflict id takes the mismatch branch.
				if (_conflictId.equalsIgnoreCase(result.getConflictId()))
				{
					Snapshot resolvedSnapshot = result.getSnapshot();
					
					// Update the data in the resolved snapshot
					resolvedSnapshot.getSnapshotContents().writeBytes(_saveData);
		
					// Commit the resolution
					SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().setPlayedTimeMillis(-1).setDescription(_objectivesCompleted).build();
		
					// Blocks up to TIMEOUT_SECONDS. The contents passed are the opened snapshot's
					// contents, which already hold _saveData.
					Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots.resolveConflict(_GoogleApiClient, 
							_conflictId, resolvedSnapshot.getMetadata().getSnapshotId(), metadataChange, resolvedSnapshot.getSnapshotContents()).await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
					snapshotResult.status = resolveResult.getStatus().getStatusCode();
					if (_debug) {	Log.i(LOGTAG, "ResolveConflict: resolved status: " + resolveResult.getStatus().getStatusCode() ); }
					if (_debug) {	Log.i(LOGTAG, "ResolveConflict: resolved status message: " + resolveResult.getStatus().getStatusMessage() ); }
					
					if (snapshotResult.status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
						// A new conflict id comes from the resolve, but both sides are read from
						// the first open result, and its snapshot's timestamp becomes the
						// reference for the next commit.
						snapshotResult.conflictId = resolveResult.getConflictId();
						
						if (_debug) {	Log.i(LOGTAG, "ResolveConflict: conflictId = " + snapshotResult.conflictId); }
						
						try {
							snapshotResult.conflictData = result.getConflictingSnapshot().getSnapshotContents().readFully();
							snapshotResult.data = result.getSnapshot().getSnapshotContents().readFully();
							_lastModifiedTimeStamp = result.getSnapshot().getMetadata().getLastModifiedTimestamp();
							if (_debug) {	Log.i(LOGTAG, "ResolveConflict: TimeStamp = " + _lastModifiedTimeStamp ); }
							
							// An empty conflicting side is replaced by the pending bytes, so Unity
							// gets a non-empty second snapshot: a zero-length read is sent to
							// SetSnapshot2 as _saveData instead.
							if (snapshotResult.conflictData.length == 0)
				    		{
				    			if (_debug) {	Log.i(LOGTAG, "ResolveConflict: Conflict data is empty, using savedData"); }
				    			snapshotResult.conflictData = _saveData;
				    		}
						}
				    	catch (IOException ex) {
				    		onExceptionRaised(ex);
				    	}
					}
					else {
						// The resolve succeeded without a new conflict. The snapshot it returned
						// is written again through writeSnapshot, and the commit's status, not the
						// resolve's, becomes the result.
						Snapshot snapshot = resolveResult.getSnapshot();
						if (_debug && snapshot != null) {	Log.e(LOGTAG, "ResolveConflict: resolved " + snapshot.getMetadata().getDescription() ); }
						
			    		if (snapshot != null) {
			    			Snapshots.CommitSnapshotResult snapshotWritten = writeSnapshot(snapshot, _objectivesCompleted, _saveData); 
			    			if (_debug) {	Log.i(LOGTAG, "ResolveConflict: written status: " + snapshotWritten.getStatus().getStatusCode() ); }
			    			if (_debug) {	Log.i(LOGTAG, snapshotWritten.getSnapshotMetadata().toString() ); }
							_lastModifiedTimeStamp = snapshotWritten.getSnapshotMetadata().getLastModifiedTimestamp();
							if (_debug) {	Log.i(LOGTAG, "ResolveConflict: " + " Wrote snapshot: _objectivesCompleted"); }
							
							snapshotResult.status = snapshotWritten.getStatus().getStatusCode();
							// Gives onPostExecute non-null data. With STATUS_OK, an empty array is
							// still reported there as an exception.
							snapshotResult.data = _saveData;
			    		}
				    	else {
				    		if (_debug) {	Log.e(LOGTAG, "ResolveConflict: Error while processing snapshot, snapshot is null."); }
				    		snapshotResult.data = null;
				    	}
					}
				}
				else
				{
					failSnapshot = true;
				}
		    	
		    	// Reached only when the ids differed. The status is forced to conflict, so
		    	// onPostExecute hands the current conflict and its id back to Unity.
		    	if (failSnapshot) {
		    		snapshotResult.status = GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT;
		    		try {
						snapshotResult.conflictData = result.getConflictingSnapshot().getSnapshotContents().readFully();
						snapshotResult.data = result.getSnapshot().getSnapshotContents().readFully();
						snapshotResult.conflictId = result.getConflictId();
					}
			    	catch (IOException ex) {
			    		onExceptionRaised(ex);
			    	}
		    	}
		    	return snapshotResult;
		    }

			// Failure codes reuse the open-failure messages to Unity. A conflict restarts
			// resolution with the new id, or an empty string when none came back, and STATUS_OK
			// with non-empty data reports a commit success. As in doOpenSave, a null-data check
			// comes first.
			@Override
			protected void onPostExecute(ExceptionHandlerResult<ConflictSnapshotResult<Integer>> result) {
				if (result.hasThrownException()) {
					onExceptionRaised(result.getException());
				}
				else {
					ConflictSnapshotResult<Integer> snapshotResult = result.getResult();
					
					if (_debug) {	Log.i(LOGTAG, "ResolveConflict: is data null? " + (snapshotResult.data == null)  ); }
					if (_debug) {	Log.i(LOGTAG, "ResolveConflict: is conflictData null? " + (snapshotResult.conflictData == null)  ); }
					if (snapshotResult.data != null && _debug) {	Log.i(LOGTAG, "ResolveConflict: is data length: " + snapshotResult.data.length  ); }
					if (snapshotResult.conflictData != null && _debug) {	Log.i(LOGTAG, "ResolveConflict: is conflictData length: " + snapshotResult.conflictData.length  ); }

					if (snapshotResult.data == null) {
						onExceptionRaised(new Exception("ResolveConflict: Snapshot is null: " + _saveFilename));
					}
					else if (snapshotResult.status == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
		    			if (_debug) {	Log.i(LOGTAG, "ResolveConflict: Error, snapshot not found"); }
		    			onOpenSaveFailed("Snapshot not found.");
		    		}
		    		else if (snapshotResult.status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
		    			if (_debug) {	Log.i(LOGTAG, "ResolveConflict: Error, snapshot contents unavailable"); }
		    			onOpenSaveFailed("Snapshot contents unavailable.");
		    		}
		    		else if (snapshotResult.status == GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE) {
		    			if (_debug) {	Log.i(LOGTAG, "ResolveConflict: Error, snapshot folder unavailable"); }
		    			onOpenSaveFailed("Snapshot folder unavailable.");
		    		}
		    		else if (snapshotResult.status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
		    			if (snapshotResult.conflictId == null)
		    			{
		    				onConflictResolution("", snapshotResult.data, snapshotResult.conflictData);
		    			}
		    			else {
		    				onConflictResolution(snapshotResult.conflictId, snapshotResult.data, snapshotResult.conflictData);
		    			}
	    			}
		    		else if (snapshotResult.status == GamesStatusCodes.STATUS_OK) {
		    			if (snapshotResult.data.length == 0) {
		    				onExceptionRaised(new Exception("ResolveConflict: Unexpected exception, snapshot data length is 0: " + _saveFilename));
		    			}
		    			else {
		    				onCommitSaveSucceeded();
		    			}
	    			}
		    		else {
		    			onExceptionRaised(new Exception("ResolveConflict: Unexpected exception resolving conflict snapshot: " + _saveFilename));
		    		}
				}
			}
		};
		task.execute();
	}
	
	/**
	 * Queues or runs a write of data with objectivesCompleted as its description. Both go to
	 * static fields first, so a second CommitSave made before the task runs replaces what is
	 * written. A failed connect here never starts sign-in.
	 */
	public void CommitSave(byte[] data, String objectivesCompleted) {
		try {
			_forceAuthOnFail = false;
			_saveData = data;
			_objectivesCompleted = objectivesCompleted;
			boolean isConnectingOrDoConnection = true;
	        if (_GoogleApiClient.isConnected() == false && _GoogleApiClient.isConnecting() == false) {
	                isConnectingOrDoConnection = false;
	                _connectionRetries = 0;
	        }
	
	        if (!isConnectingOrDoConnection) {
	                if (_debug) {	Log.i(LOGTAG, "Commit: is not connected.");	}
	                setNextExecution(NextExecutionEnum.CommitSave);
	                
	                ConnectApi();
			}
			else {
				if (_GoogleApiClient.isConnected()) {
					if (_debug) {	Log.i(LOGTAG, "Commit: is connected."); }
					doCommitSave();
				}
				else {
					if (_debug) {	Log.i(LOGTAG, "Commit: is currently connecting..."); }
					//Set next execution
					setNextExecution(NextExecutionEnum.CommitSave);
					//Will try to execute once we're connected
				}
			}
		}
		catch (Exception ex) {
    		onExceptionRaised(ex);
    	}
	}
	
	/**
	 * Opens the save without creating it, so a missing save shows up as a non-OK status and ends
	 * as a commit failure. When the timestamps match, or none is recorded, the open status decides
	 * between a write, a conflict hand-off and a failure.
	 */
	private void doCommitSave() {		
		ExceptionHandlerAsyncTask<Void, Void, SnapshotCommitted> task = new ExceptionHandlerAsyncTask<Void, Void, SnapshotCommitted>() {
		    @Override
		    protected SnapshotCommitted safeDoInBackground(Void... params) {
		    	if (_debug) {	Log.i(LOGTAG, "Commit: Opening snapshot " + _saveFilename); }
		    	Snapshots.OpenSnapshotResult result = Games.Snapshots.open(_GoogleApiClient, _saveFilename, false).await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		    	SnapshotCommitted snapshotResult = new SnapshotCommitted();
		    	
		    	if (_debug) {	Log.i(LOGTAG, "Commit: Status: " + result.getStatus().getStatusCode() ); }
			    if (_debug) {	Log.i(LOGTAG, "Commit: Status message: " + result.getStatus().getStatusMessage() ); }
		    	Snapshot snapshot = result.getSnapshot();
				snapshotResult.snapshot1 = null;
				
				// A stored timestamp of -1 means no open, load, commit or resolve has recorded one since
				// initialize, so the check is skipped and the commit goes straight to the status
				// branches, as it is when the save is no longer on the server. Otherwise the server
				// copy has changed since this client last read it: nothing is written, and the
				// server contents and the pending data both go to Unity as a conflict.
				if (_lastModifiedTimeStamp != -1 && snapshot != null && _lastModifiedTimeStamp != snapshot.getMetadata().getLastModifiedTimestamp() ) {
					//Open Save Timestamp isn't matching last time we opened the save
					if (_debug) {	Log.i(LOGTAG, "Commit: Different TimeStamp (last) : " + _lastModifiedTimeStamp ); }
					if (_debug) {	Log.i(LOGTAG, "Commit: Different TimeStamp (new) : " + snapshot.getMetadata().getLastModifiedTimestamp() ); }
					// Adopted now so that a retry after Unity handles the difference does not hit
					// the same mismatch. Example: last seen 1000, server 2000. Unity gets both
					// copies, and a later commit compares against 2000 and writes if the server
					// has not changed again.
					_lastModifiedTimeStamp = snapshot.getMetadata().getLastModifiedTimestamp();
					try {
						snapshotResult.snapshot1 = snapshot.getSnapshotContents().readFully();
						snapshotResult.snapshot2 = _saveData;
						snapshotResult.status = CommitResult.OpenSaveDiff;
					}
					catch (IOException ex) {
			    		onExceptionRaised(ex);
			    	}
				}
		    	else {
			    	if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
			    	{
			    		// writeSnapshot closes the snapshot. Only an OK commit updates the
			    		// timestamp, so a failed commit keeps the old reference.
			    		Snapshots.CommitSnapshotResult snapshotWritten = writeSnapshot(snapshot, _objectivesCompleted, _saveData);
			    		if (snapshotWritten.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
				    		if (_debug) {	Log.i(LOGTAG, snapshotWritten.getSnapshotMetadata().toString() ); }
				    		_lastModifiedTimeStamp = snapshotWritten.getSnapshotMetadata().getLastModifiedTimestamp();
							snapshotResult.status = CommitResult.Success;
			    		}
			    		else {
			    			snapshotResult.status = CommitResult.Exception;
			    		}
			    	}
			    	else if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT)
			    	{
			    		if (_debug) {	Log.i(LOGTAG, "Commit: We have a conflict!"); }
			    		snapshotResult.status = CommitResult.Conflict;
			    		try
			    		{
			    			// The conflict id stored with both sides is what
			    			// ResolveConflictingSave needs to match this conflict later.
			    			snapshotResult.snapshot1 = snapshot.getSnapshotContents().readFully();
			    			snapshotResult.snapshot2 = result.getConflictingSnapshot().getSnapshotContents().readFully(); 
				    		snapshotResult.conflictId = result.getConflictId();
				    		
				    		if (_debug) {	Log.i(LOGTAG, "Commit: snapshot1 is null? = " + (snapshotResult.snapshot1 == null)  ); }
				    		if (_debug) {	Log.i(LOGTAG, "Commit: snapshot2 is null? = " + (snapshotResult.snapshot2 == null)  ); }
				    		if (snapshotResult.snapshot1 != null && _debug) {	Log.i(LOGTAG, "Commit: snapshot1 length = " + snapshotResult.snapshot1.length  ); }
				    		if (snapshotResult.snapshot2 != null && _debug) {	Log.i(LOGTAG, "Commit: snapshot2 length = " + snapshotResult.snapshot2.length  ); }
			    		}
			    		catch (IOException ex) {
				    		// If the first read fails, snapshot1 stays null and onPostExecute
				    		// reports a commit failure.
				    		onExceptionRaised(ex);
				    	}
			    	}
			    	else {
			    		if (_debug) {	Log.i(LOGTAG, "Commit: Exception. Status: " + result.getStatus().getStatusCode() ); }
			    		snapshotResult.status = CommitResult.Exception;
			    	}
		    	}
		    	return snapshotResult;
		    }

			// Conflict and OpenSaveDiff are forwarded only when snapshot1 is non-null. Every other
			// case, including Exception, an unset status or an unread snapshot, ends as
			// onCommitSaveFailed. OpenSaveDiff sends an empty conflict id, and a conflict whose
			// other side is empty sends the pending bytes in its place.
			@Override
			protected void onPostExecute(ExceptionHandlerResult<SnapshotCommitted> result) {
				if (result.hasThrownException()) {
					onExceptionRaised(result.getException());
				}
				else {
					SnapshotCommitted snapshotResult = result.getResult();
					if (snapshotResult.status == CommitResult.Success) {
						onCommitSaveSucceeded();
					}
					else if (snapshotResult.status == CommitResult.OpenSaveDiff && snapshotResult.snapshot1 != null) {
						onConflictResolution("", snapshotResult.snapshot1, snapshotResult.snapshot2);
	    			}
					else if (snapshotResult.status == CommitResult.Conflict && snapshotResult.snapshot1 != null) {
						if (snapshotResult.snapshot2.length > 0) {
							onConflictResolution(snapshotResult.conflictId, snapshotResult.snapshot1, snapshotResult.snapshot2);
		    			}
						else
						{
							onConflictResolution(snapshotResult.conflictId, snapshotResult.snapshot1, _saveData);
						}
	    			}
					else {
						onCommitSaveFailed("Commit: Conflict resolution failed."); 
					}
				}
			}
		};
		task.execute();
	}
	
	/**
	 * Queues or runs a read of the save. Setting _forceAuthOnFail lets a sign-in-required connect
	 * failure open the account resolution.
	 */
	public void LoadSave() {
		try {
			_forceAuthOnFail = true;
			boolean isConnectingOrDoConnection = true;
	        if (_GoogleApiClient.isConnected() == false && _GoogleApiClient.isConnecting() == false) {
	                isConnectingOrDoConnection = false;
	                _connectionRetries = 0;
	        }
	
	        if (!isConnectingOrDoConnection) {
	                if (_debug) {	Log.i(LOGTAG, "Load: is not connected.");	}
	                setNextExecution(NextExecutionEnum.LoadSave);
	                
	                ConnectApi();
			}
			else {
				if (_GoogleApiClient.isConnected()) {
					if (_debug) {	Log.i(LOGTAG, "Load: is connected."); }
					doLoadSave();
				}
				else {
					if (_debug) {	Log.i(LOGTAG, "Load: is currently connecting..."); }
					//Set next execution
					setNextExecution(NextExecutionEnum.LoadSave);
					//Will try to execute once we're connected
				}
			}
		}
		catch (Exception ex) {
    		onExceptionRaised(ex);
    	}
	}
	
	/**
	 * Works like doOpenSave, but opens without creating, so a missing save is not made here. The
	 * timestamp of any snapshot that comes back still becomes the reference for the next commit.
	 */
	private void doLoadSave() {
		ExceptionHandlerAsyncTask<Void, Void, LoadedSnapshotResult<Integer>> task = new ExceptionHandlerAsyncTask<Void, Void, LoadedSnapshotResult<Integer>>() {
		    @Override
		    protected LoadedSnapshotResult<Integer> safeDoInBackground(Void... params) {
		    	LoadedSnapshotResult<Integer> snapshotResult = new LoadedSnapshotResult<Integer>();
		    	if (_debug) {	Log.i(LOGTAG, "Load: Forcing load from server"); }
				Games.Snapshots.load(_GoogleApiClient, true).await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
				
		    	if (_debug) {	Log.i(LOGTAG, "Load: Opening snapshot " + _saveFilename); }
				Snapshots.OpenSnapshotResult result = Games.Snapshots.open(_GoogleApiClient, _saveFilename, false).await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
				snapshotResult.status = result.getStatus().getStatusCode();
				if (_debug) {	Log.i(LOGTAG, "Load: Status: " + result.getStatus().getStatusCode() ); }
				if (_debug) {	Log.i(LOGTAG, "Load: Status message: " + result.getStatus().getStatusMessage() ); }
				Snapshot snapshot = result.getSnapshot();
				if (snapshot != null) {
		    		_lastModifiedTimeStamp = snapshot.getMetadata().getLastModifiedTimestamp();
		    		
		    		if (_debug) {	Log.e(LOGTAG, "Load: opened " + snapshot.getMetadata().getDescription() ); }
			    	try
			    	{
			    		snapshotResult.data = snapshot.getSnapshotContents().readFully();
			    	}
			    	catch (IOException ex)
			    	{
			    		onExceptionRaised(ex);
			    	}
		    	}
		    	else
		    	{
		    		if (_debug) {	Log.e(LOGTAG, "Load: Error while processing snapshot, snapshot is null."); }
		    		snapshotResult.data = null;
		    	}
		    	return snapshotResult;
		    }

			// Null or empty data is checked first and reported as a load failure, so an empty save
			// never reaches onLoadSaveSucceeded. The status branches then see only non-empty
			// contents, and a conflict status counts as success.
			@Override
			protected void onPostExecute(ExceptionHandlerResult<LoadedSnapshotResult<Integer>> result) {				
				if (result.hasThrownException()) {
					onExceptionRaised(result.getException());
				}
				else {
					LoadedSnapshotResult<Integer> snapshotResult = result.getResult();
					if (snapshotResult.data != null && snapshotResult.data.length != 0) {
						if (snapshotResult.status == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
			    			if (_debug) {	Log.i(LOGTAG, "Load: Error, snapshot not found"); }
			    			onLoadSaveFailed("Snapshot not found.");
			    		}
			    		else if (snapshotResult.status == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
			    			if (_debug) {	Log.i(LOGTAG, "Load: Error, snapshot contents unavailable"); }
			    			onLoadSaveFailed("Snapshot contents unavailable.");
			    		}
			    		else if (snapshotResult.status == GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE) {
			    			if (_debug) {	Log.i(LOGTAG, "Load: Error, snapshot folder unavailable"); }
			    			onLoadSaveFailed("Snapshot folder unavailable.");
			    		}
			    		else if (snapshotResult.status == GamesStatusCodes.STATUS_OK || snapshotResult.status == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
			    			onLoadSaveSucceeded(snapshotResult.data);
		    			}
			    		else {
			    			onExceptionRaised(new Exception("Load: Unexpected exception loading snapshot: " + _saveFilename));
			    		}
					}
					else {
						onLoadSaveFailed("Load: Snapshot is null: " + _saveFilename);
					}
				}
			}
		};
		task.execute();
	}
	
	/**
	 * Queues or runs deletion of the save; a sign-in-required connect failure may open the account
	 * resolution.
	 */
	public void DeleteSave() {
		try {
			_forceAuthOnFail = true;
			boolean isConnectingOrDoConnection = true;
	        if (_GoogleApiClient.isConnected() == false && _GoogleApiClient.isConnecting() == false) {
	                isConnectingOrDoConnection = false;
	                _connectionRetries = 0;
	        }
	
	        if (!isConnectingOrDoConnection) {
	                if (_debug) {	Log.i(LOGTAG, "Delete: is not connected.");	}
	                setNextExecution(NextExecutionEnum.DeleteSave);
	                
	                ConnectApi();
			}
			else {
				if (_GoogleApiClient.isConnected()) {
					if (_debug) {	Log.i(LOGTAG, "Delete: is connected."); }
					doDeleteSave();
				}
				else {
					if (_debug) {	Log.i(LOGTAG, "Delete: is currently connecting..."); }
					//Set next execution
					setNextExecution(NextExecutionEnum.DeleteSave);
					//Will try to execute once we're connected
				}
			}
		}
		catch (Exception ex) {
    		onExceptionRaised(ex);
    	}
	}
	
	/**
	 * Forces a server reload, opens without creating, and deletes the opened snapshot by its
	 * metadata. When no snapshot comes back, nothing is deleted and null is returned.
	 */
	private void doDeleteSave() {
		ExceptionHandlerAsyncTask<Void, Void, Snapshots.DeleteSnapshotResult> task = new ExceptionHandlerAsyncTask<Void, Void, Snapshots.DeleteSnapshotResult>() {
		    @Override
		    protected Snapshots.DeleteSnapshotResult safeDoInBackground(Void... params) {
		    	Snapshots.DeleteSnapshotResult snapshotResult = null;
		    	if (_debug) {	Log.i(LOGTAG, "Delete: Forcing load from server"); }
				Games.Snapshots.load(_GoogleApiClient, true).await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
				
		    	if (_debug) {	Log.i(LOGTAG, "Delete: Opening snapshot " + _saveFilename); }
				Snapshots.OpenSnapshotResult result = Games.Snapshots.open(_GoogleApiClient, _saveFilename, false).await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
				if (_debug) {	Log.i(LOGTAG, "Delete: Status: " + result.getStatus().getStatusCode() ); }
				if (_debug) {	Log.i(LOGTAG, "Delete: Status message: " + result.getStatus().getStatusMessage() ); }
				Snapshot snapshot = result.getSnapshot();
				if (snapshot != null) {
					if (_debug) {	Log.i(LOGTAG, "Delete: Delete snapshot " + _saveFilename); }
					snapshotResult = Games.Snapshots.delete(_GoogleApiClient, snapshot.getMetadata()).await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		    	}
		    	return snapshotResult;
		    }

			// A missing snapshot id, or a not-found, reconnect-required or internal-error status,
			// counts as a failed delete. STATUS_OK is success, and any other code is raised as an
			// exception.
			@Override
			protected void onPostExecute(ExceptionHandlerResult<Snapshots.DeleteSnapshotResult> mResult) {				
				if (mResult.hasThrownException()) {
					onExceptionRaised(mResult.getException());
				}
				else {
					Snapshots.DeleteSnapshotResult snapshotResult = mResult.getResult();
					if (snapshotResult != null) {
						if (snapshotResult.getSnapshotId() == null || snapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND 
								|| snapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED || snapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_INTERNAL_ERROR) {
						
							if (_debug) {	Log.i(LOGTAG, "Delete: Snapshot ID is null. Something happened trying to delete it."); }
							if (_debug) {	Log.i(LOGTAG, "Delete: Snapshot ID is null. Status code: " + snapshotResult.getStatus().getStatusCode()); }
							if (_debug) {	Log.i(LOGTAG, "Delete: Snapshot ID is null. Status code: " + snapshotResult.getStatus().getStatusMessage()); }
							onDeleteSaveFailed("Delete: Snapshot ID is null. Something happened trying to delete it.");
						}
			    		else if (snapshotResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
			    			onDeleteSaveSucceeded();
		    			}
			    		else {
			    			onExceptionRaised(new Exception("Delete: Should not get here."));
			    		}
					}
					else
					{
						// A null result means the snapshot could not be opened: the delete failed.
						if (_debug) {	Log.i(LOGTAG, "Delete: Delete snapshot is null. Something happened trying to process it."); }
						onDeleteSaveFailed("Delete: Delete snapshot is null. Something happened trying to process it.");
					}
				}
			}
		};
		task.execute();
	}
	
	/**
	 * Queues or runs the saved-games picker. On the connected path, the flag is set after
	 * doOpenSavedGamesUI starts its task, so further calls are ignored until that task's
	 * onPostExecute clears it. The queued path through ExecuteNextTask does not set the flag.
	 */
	public void OpenSavedGamesUI() {
		try {
			_forceAuthOnFail = true;
			boolean isConnectingOrDoConnection = true;
	        if (_GoogleApiClient.isConnected() == false && _GoogleApiClient.isConnecting() == false) {
	                isConnectingOrDoConnection = false;
	                _connectionRetries = 0;
	        }
	
	        if (!isConnectingOrDoConnection) {
	                if (_debug) {	Log.i(LOGTAG, "Select: is not connected.");	}
	                setNextExecution(NextExecutionEnum.ShowSavedGamesUI);
	                
	                ConnectApi();
			}
			else {
				if (_GoogleApiClient.isConnected()) {
					if (_debug) {	Log.i(LOGTAG, "Select: is connected."); }
					doOpenSavedGamesUI();
					_bSavedGamesUIOpening = true;
				}
				else {
					if (_debug) {	Log.i(LOGTAG, "Select: is currently connecting..."); }
					//Set next execution
					setNextExecution(NextExecutionEnum.ShowSavedGamesUI);
					//Will try to execute once we're connected
				}
			}
		}
		catch (Exception ex) {
    		onExceptionRaised(ex);
    	}
	}
	
	/**
	 * Refreshes the snapshot list. On STATUS_OK, it builds a picker intent with the title and
	 * limits above and hands it to StartActivity with the Unity activity and request code 0. Any
	 * other code starts nothing and is returned for onPostExecute to report.
	 */
	private void doOpenSavedGamesUI() {
		if (_bSavedGamesUIOpening == false)
		{
			ExceptionHandlerAsyncTask<Void, Void, Integer> task = new ExceptionHandlerAsyncTask<Void, Void, Integer>() {
			    @Override
			    protected Integer safeDoInBackground(Void... params) {
			    	Snapshots.LoadSnapshotsResult snapshotsResult = Games.Snapshots.load(_GoogleApiClient, true).await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		    		switch (snapshotsResult.getStatus().getStatusCode()) {
						case GamesStatusCodes.STATUS_OK :
							Intent savedGamesIntent = Games.Snapshots.getSelectSnapshotIntent(_GoogleApiClient,
							                _titleUI, SAVED_GAMES_UI_SHOW_SAVE_BUTTON, SAVED_GAMES_UI_SHOW_DELETE_BUTTON,
							                SAVED_GAMES_UI_SNAPSHOTS_DISPLAY_LIMIT);
							StartActivity.startActivityForResult(_unityActivity, savedGamesIntent, 0);
							break;
						case GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED:
						case GamesStatusCodes.STATUS_INTERNAL_ERROR:
						case GamesStatusCodes.STATUS_LICENSE_CHECK_FAILED:
						case GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA:
						case GamesStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA:
							if (_debug) {	Log.i(LOGTAG, "Select doOpenUI: " + snapshotsResult.getStatus().getStatusCode() ); }
							break;
					}
					
		    		return snapshotsResult.getStatus().getStatusCode();
			    }
	
				@Override
				protected void onPostExecute(ExceptionHandlerResult<Integer> result) {
					// An exception is reported. Otherwise only the listed error codes send a failure;
					// STATUS_OK and any other code send nothing, because the UI result goes back to
					// the activity.
					if (result.hasThrownException()) {
						onExceptionRaised(result.getException());
					}
					else switch (result.getResult()) {
						case GamesStatusCodes.STATUS_INTERNAL_ERROR:
							onOpenSavedGamesUIFailed("STATUS_INTERNAL_ERROR"); 
							break;
						case GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED: 
							onOpenSavedGamesUIFailed("STATUS_CLIENT_RECONNECT_REQUIRED"); 
							break;
						case GamesStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA: 
							onOpenSavedGamesUIFailed("STATUS_NETWORK_ERROR_STALE_DATA"); 
							break;
						case GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA: 
							onOpenSavedGamesUIFailed("STATUS_NETWORK_ERROR_NO_DATA"); 
							break;
						case GamesStatusCodes.STATUS_LICENSE_CHECK_FAILED: 
							onOpenSavedGamesUIFailed("STATUS_LICENSE_CHECK_FAILED"); 
							break;
					}
					_bSavedGamesUIOpening = false;
				}
			};
			task.execute();
		}
	}

	/**
	 * Sends the contents as Base64 with Base64.DEFAULT, which inserts line breaks, so the receiver
	 * must accept them. For example, 300 bytes become 400 characters plus line breaks. A null
	 * array is sent as an empty string.
	 */
	@Override
	public void onOpenSaveSucceeded(byte[] data) 
    {
		try {
			if (data == null)
			{
				UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_RECEIVER, "OnOpenSaveSuccess", "");
			}
			else
			{			
				UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_RECEIVER, "OnOpenSaveSuccess", Base64.encodeToString(data, Base64.DEFAULT));
			}
		}
		catch (Exception ex) {
    		onExceptionRaised(ex);
    	}
    }

	/**
	 * This and the forwarders after it pass their text to Unity unchanged. Success messages
	 * without a payload send an empty string, because the message argument is a String.
	 */
	@Override
    public void onOpenSaveFailed(String error) 
    {
    	UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_RECEIVER, "OnOpenSaveFailed", error);
    }

	@Override
    public void onCommitSaveSucceeded() 
    {
		UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_RECEIVER, "OnCommitSaveSuccess", "");
    }

	@Override
    public void onCommitSaveFailed(String error) 
    {
    	UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_RECEIVER, "OnCommitSaveFailed", error);
    }

	/**
	 * Unlike onOpenSaveSucceeded, there is no null case; doLoadSave calls this only with non-empty
	 * data.
	 */
	@Override
    public void onLoadSaveSucceeded(byte[] data) 
    {
		try {
			UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_RECEIVER, "OnLoadSaveSuccess", Base64.encodeToString(data, Base64.DEFAULT));
		}
		catch (Exception ex) {
    		onExceptionRaised(ex);
    	}
    }

	@Override
    public void onLoadSaveFailed(String error) 
    {
    	UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_RECEIVER, "OnLoadSaveFailed", error);
    }

	@Override
    public void onDeleteSaveSucceeded() 
    {
		UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_RECEIVER, "OnDeleteSaveSuccess", "");
    }

	@Override
    public void onDeleteSaveFailed(String error) 
    {
    	UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_RECEIVER, "OnDeleteSaveFailed", error);
    }

	@Override
    public void onOpenSavedGamesUIFailed(String error) 
    {
    	UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_RECEIVER, "OnOpenSavedGamesUIFailed", error);
    }
    
	/**
	 * Shared error path for all the catch blocks and unexpected statuses. Unity receives only the
	 * message text; the stack trace is logged only in debug mode.
	 */
	@Override
    public void onExceptionRaised(Exception ex)
    {
		if (_debug) {	Log.i(LOGTAG, "Exception raised: " + ex.getMessage()); }
		if (_debug) {	Log.i(LOGTAG, stackTraceToString(ex.getStackTrace())); }
		UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_RECEIVER, "OnExceptionRaised", ex.getMessage());
    }
    
	/**
	 * Sends both sides first and the conflict id last, so the receiver already holds SetSnapshot1
	 * and SetSnapshot2 when OnConflictResolution arrives. An empty id comes from a timestamp
	 * mismatch or a conflict that reported no id; a non-empty one is what Unity passes back to
	 * ResolveConflictingSave.
	 */
	@Override
	public void onConflictResolution(String conflictId, byte[] snapshot1, byte[] snapshot2) {
		try {
			if (_debug) {	Log.i(LOGTAG, "OnConflictResolution: conflictId = " + conflictId); }
			if (_debug) {	Log.i(LOGTAG, "OnConflictResolution: snapshot1 is null? = " + (snapshot1 == null)  ); }
			if (_debug) {	Log.i(LOGTAG, "OnConflictResolution: snapshot2 is null? = " + (snapshot2 == null)  ); }
			
		    UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_RECEIVER, "SetSnapshot1", Base64.encodeToString(snapshot1, Base64.DEFAULT));
		    UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_RECEIVER, "SetSnapshot2", Base64.encodeToString(snapshot2, Base64.DEFAULT));
		   	UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_RECEIVER, "OnConflictResolution", conflictId);
		} 
		catch (Exception ex) {
    		onExceptionRaised(ex);
    	}
	}
	
	/**
	 * Carries connection errors, suspensions and ExecuteNextTask's nothing-pending case to Unity.
	 */
	@Override
	public void onConnectionFailedForward(String error)
    {		
    	UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_RECEIVER, "OnConnectionFailedForward", error);
    }
    
	/**
	 * Joins the frames, each followed by a newline; an empty array gives an empty string.
	 */
	public String stackTraceToString(StackTraceElement[] stElement) {
		StringBuilder builder = new StringBuilder();
		for (StackTraceElement element : stElement) {
			builder.append(element.toString());
			builder.append("\n");
		}
		return builder.toString();
	}
	//=================================================================================================================
    // Log error code as text
    //=================================================================================================================
    private static String errorCodeToString(int errorCode)
    {
        // Names the listed ConnectionResult codes with the number in parentheses; an unlisted code
        // such as 99 gives "Unknown error code 99".
        String text = "Unknown error code " + errorCode;
        switch (errorCode)
        {
            case ConnectionResult.DEVELOPER_ERROR:
                text = "DEVELOPER_ERROR(" + errorCode + ")";
                break;
            case ConnectionResult.INTERNAL_ERROR:
                text = "INTERNAL_ERROR(" + errorCode + ")";
                break;
            case ConnectionResult.INVALID_ACCOUNT:
                text = "INVALID_ACCOUNT(" + errorCode + ")";
                break;
            case ConnectionResult.LICENSE_CHECK_FAILED:
                text = "LICENSE_CHECK_FAILED(" + errorCode + ")";
                break;
            case ConnectionResult.NETWORK_ERROR:
                text = "NETWORK_ERROR(" + errorCode + ")";
                break;
            case ConnectionResult.RESOLUTION_REQUIRED:
                text = "RESOLUTION_REQUIRED(" + errorCode + ")";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                text = "SERVICE_DISABLED(" + errorCode + ")";
                break;
            case ConnectionResult.SERVICE_INVALID:
                text = "SERVICE_INVALID(" + errorCode + ")";
                break;
            case ConnectionResult.SERVICE_MISSING:
                text = "SERVICE_MISSING(" + errorCode + ")";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                text = "SERVICE_VERSION_UPDATE_REQUIRED(" + errorCode + ")";
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                text = "SIGN_IN_REQUIRED(" + errorCode + ")";
                break;
            case ConnectionResult.SUCCESS:
                text = "SUCCESS(" + errorCode + ")";
                break;
            }
        return text;
    }
    
    /**
     * Runs the operation queued while the client was connecting, then clears it, so that a
     * reconnection after a suspension does not run it again.
     */
    private void ExecuteNextTask()
    {
   		if (_debug) {	Log.i(LOGTAG, "Executing next task: " + getNextExecution().toString() ); }
		if (getNextExecution() == NextExecutionEnum.OpenSave) {
			doOpenSave();
		}
		else if (getNextExecution() == NextExecutionEnum.CommitSave) {
			doCommitSave();
		}
		else if (getNextExecution() == NextExecutionEnum.ResolveConflict) {
			doResolveConflictingSave();
		}
		else if (getNextExecution() == NextExecutionEnum.LoadSave) {
			doLoadSave();
		}
		else if (getNextExecution() == NextExecutionEnum.DeleteSave) {
			doDeleteSave();
		}
		else if (getNextExecution() == NextExecutionEnum.ShowSavedGamesUI) {
			doOpenSavedGamesUI();
		}
		else
		{
			// Reached when onConnected finds nothing pending, for example when the client
			// reconnects after a suspension, since the slot was cleared after the last dispatch.
			onConnectionFailedForward("Connection was successful but no NextTask was specified. Reset AsyncPendingTask.");
		}
		// The do-methods only start tasks, so this runs right away, while the request's data stays
		// in the static fields for the running task.
		setNextExecution(NextExecutionEnum.None);
    }
	
	/**
	 * Always forwards the error text to Unity first. Sign-in resolution starts only when the
	 * latest request set _forceAuthOnFail and the failure is SIGN_IN_REQUIRED with a resolution.
	 * Nothing here clears _nextExecution, so the pending request stays queued until onConnected
	 * runs it or another request replaces it.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (_debug) {	Log.e(LOGTAG, "Error: Connection failed: " + errorCodeToString(result.getErrorCode())); }
    	onConnectionFailedForward(errorCodeToString(result.getErrorCode()));
    	
    	if (_forceAuthOnFail)
    	{
			if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED && result.hasResolution()) {
				// Let the user pick or sign in to an account
				final int RC_RESOLVE = 9001;
				    
				try {
				    result.startResolutionForResult(_unityActivity, RC_RESOLVE);
				} catch (IntentSender.SendIntentException e) {
					// There was an error with the resolution intent.
				    onExceptionRaised(e);
				}
			}
    	}
	}

	/**
	 * Runs the request that was queued while disconnected or connecting.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		if (_debug) {	Log.i(LOGTAG, "Connection successful."); }
		if (_debug) {	Log.i(LOGTAG, "Execute next (onConnected): " + getNextExecution().toString() ); }
		
		ExecuteNextTask();
	}

	/**
	 * Reported to Unity as a connection failure; the pending slot is left unchanged.
	 */
	@Override
	public void onConnectionSuspended(int cause) 
	{
		if (_debug) {	Log.e(LOGTAG, "Connection suspended: " + cause); }
		onConnectionFailedForward("Connection suspended: " + cause);
	}
}
