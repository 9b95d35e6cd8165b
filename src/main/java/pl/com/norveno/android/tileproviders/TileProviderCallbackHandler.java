/*
 * Defines how tile providers report events: all three send methods route to the single abstract
 * handleMessage with a TileUrl, a payload or neither, and What holds the message codes.
 * createMessage separately packs a tile URL and tag into an Android Message, and MessagePayload
 * pairs a string resource id with its arguments.
 */
package pl.com.norveno.android.tileproviders;

import android.os.Bundle;
import android.os.Message;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

public abstract class TileProviderCallbackHandler {
	
	/**
	 * Message "what" values.
	 */
	public final class What {
		/**
		 * The leading zeros make these octal literals, but each has a single digit, so the values
		 * are 1 to 6.
		 */
		public final static int LAST_TASK_REMOVED = 001;
		public final static int NEW_TASK_ADDED = 002;
		public final static int TILE_UPDATED_IN_CACHE = 003;
		public final static int TILE_UPDATED_IN_DB_CACHE = 004;
		public final static int TILE_UPDATED_IN_MESSAGE = 005;
		public final static int MESSAGE_FROM_PROVIDER_TO_USER = 006;
	}
	
	public void sendMessage(String tag, int what, TileUrl url) {
		handleMessage(tag, what, url, null);
	}

	public void sendEmptyMessage(String tag, int what) {
		handleMessage(tag, what, null, null);
	}

	public void sendMessageWithPayload(String tag, int what, Object payload) {
		handleMessage(tag, what, null, payload);
	}


	
	/**
	 * Creates message for asynchronous messaging of updates from the TileProvider thread.
	 * @param url TileUrl
	 * @return message with it's data bundle filled
	 */
	public static android.os.Message createMessage(TileUrl url, String tag) {
		// The bundle keys "url" and "tag" must match what the receiver reads, and what is always
		// TILE_UPDATED_IN_DB_CACHE whatever the caller passes.
		Bundle bundle = new Bundle();
		bundle.putParcelable("url", url);
		bundle.putString("tag", tag);
		Message m = new Message();
		m.setData(bundle);
		m.what = What.TILE_UPDATED_IN_DB_CACHE;
		return m;		
	}

	public abstract void handleMessage(String tag, int what, TileUrl tileUrl, Object payload);

	public static class MessagePayload {
		public final Integer stringResource;
		public final Object[] messageParams;

		/**
		 * The array reference is stored as given, so later changes to it by the caller show
		 * through the payload.
		 */
		public MessagePayload(Integer stringResource, Object[] messageParams) {
			this.stringResource = stringResource;
			this.messageParams = messageParams;
		}
	}
}
