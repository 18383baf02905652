/*
 * Turns Android touch, key and soft-keyboard input into queued DeviceMessage records and replays
 * them to native code through RCLMainActivity's cpp* handlers. Input callbacks call
 * PushMotionEvent or PushMessage, which append to deviceMessages under its lock; DispatchMessages
 * later moves the batch out and calls DispatchMessage for each record in order. Text input goes
 * through a hidden EditText: onCreateInputConnection builds that EditText's own connection and
 * returns RCLEditableInputConnection, which forwards each IME call to it and mirrors edits,
 * selections and arrow keys as messages. GUI_textChanged and GUI_textSelectionChanged push the
 * native text state back into the EditText so the IME reads the same content.
 */
package com.eldeto.rcl;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Surface that can display graphics.
 */
public class RCLSurfaceView extends SurfaceView {

	public RCLSurfaceView(Context context) {
		super(context);
	}

	public RCLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Message action codes start at 1000 so they never collide with the MotionEvent action values
	 * 0 to 3 that touch messages store in the same action field; DispatchMessage switches on both
	 * kinds.
	 */
	public static final int MSG_BACK_BUTTON = 1000;
	public static final int MSG_SW_KEYBOARD_APPEAR = 1003;
	public static final int MSG_SW_KEYBOARD_DISAPPEAR = 1004;
	public static final int MSG_SW_KEYBOARD_RESIZE = 1005;
	public static final int MSG_TEXT = 1006;
	public static final int MSG_COMPOSING_REGION = 1007;
	public static final int MSG_FINISH_COMPOSING = 1008;
	public static final int MSG_KEY_DOWN = 1009;
	public static final int MSG_KEY_UP = 1010;
	public static final int MSG_DEVICE_ROTATED = 1011;
	public static final int MSG_CUTOUT_SIZE_CHANGED = 1012;
	public static final int MSG_SCREEN_RESIZED = 1013;
	public static final int MSG_SELECT_TEXT = 1014;

	/**
	 * One queued input event. Touch messages use x, y, timePoint and value1; other messages use
	 * msg and value1 to value8, whose meaning depends on action as read back in DispatchMessage,
	 * and slots a message does not set stay 0.
	 */
	public static class DeviceMessage {
		public int action;
		public float x; // Touch X
		public float y; // Touch Y
		public String msg; // The message's text
		public double timePoint; // Event time
		long value1;
		long value2;
		long value3;
		long value4;
		long value5;
		long value6;
		long value7;
		long value8;
	}

	/**
	 * Queue shared between the input callbacks and DispatchMessages; every access goes through
	 * synchronized(deviceMessages).
	 */
	private final ArrayList<DeviceMessage> deviceMessages = new ArrayList<>();
	/**
	 * Batch buffer used only inside DispatchMessages, so native handlers run without holding the
	 * deviceMessages lock.
	 */
	private ArrayList<DeviceMessage> localDeviceMessages = new ArrayList<>();
	/**
	 * printLog turns on the IMM trace lines; debugEditText shows the hidden EditText on screen in
	 * onCreateInputConnection.
	 */
	private boolean printLog = false;
	private boolean debugEditText = false;

	/**
	 * These field initializers read RCLMainActivity.rclMainActivity, so that static must be set
	 * before this view is constructed or inflated.
	 */
	private InputMethodManager imm = (InputMethodManager) RCLMainActivity.rclMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	/**
	 * The single connection object handed to the IME by every onCreateInputConnection call; it
	 * reads editText and innerInputConnection at call time, so it follows whichever EditText is
	 * current.
	 */
	private RCLEditableInputConnection editableInputConnection = new RCLEditableInputConnection(this);

	/**
	 * Text model the IME edits, never shown unless debugEditText is set; onCreateInputConnection
	 * replaces it with a fresh instance each time.
	 */
	private EditText editText = new EditText(RCLMainActivity.rclMainActivity);

	/**
	 * The hidden EditText's own connection, which does the real editing; null until the first
	 * onCreateInputConnection.
	 */
	private InputConnection innerInputConnection = null;

	/**
	 * Selection from native code that did not fit the EditText's text when it arrived; -1 means
	 * nothing is pending, and GUI_textChanged applies the pair after the next text update.
	 */
	private int deferredSelectionBegin = -1;
	private int deferredSelectionEnd = -1;

	/**
	 * setSelection throws when an offset exceeds the current text, for example 5..5 while the
	 * EditText still holds 3 chars because the new text has not arrived yet; the pair is then
	 * parked for GUI_textChanged. With resetComposing, composing text is dropped and both the
	 * EditText and this view restart input so the IME rereads state, then each gets the selection
	 * with the candidate range set to the same offsets.
	 */
	void GUI_textSelectionChanged(int selStart, int selEnd, boolean resetComposing) {
		if(printLog) {
			Log.d("IMM", "GUI_textSelectionChanged(begin = " + selStart + ", end = " + selEnd + ", resetComposing = " + resetComposing + ")");
		}

		// Clearing any older pending pair first means a successful call leaves nothing to replay
		// later.
		try {
			deferredSelectionBegin = -1;
			deferredSelectionEnd = -1;
			editText.setSelection(selStart, selEnd);
		} catch (Exception e) {
			deferredSelectionBegin = selStart;
			deferredSelectionEnd = selEnd;
		}

		if(resetComposing) {
			editText.clearComposingText();
			imm.restartInput(editText);
			imm.updateSelection(editText, selStart, selEnd, selStart, selEnd);

			imm.restartInput(this);
			imm.updateSelection(this, selStart, selEnd, selStart, selEnd);
		}
	}

	/**
	 * Replaces the EditText's text and strips every span, composing span included, so the IME
	 * starts from plain text. A selection deferred by GUI_textSelectionChanged is applied
	 * afterwards and cleared whether or not it fits.
	 */
	void GUI_textChanged(String text) {
		if(editText != null) {
			try {
				editText.setText(text, TextView.BufferType.EDITABLE);
				editText.getText().clearSpans();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(deferredSelectionBegin != -1) {
				try {
					editText.setSelection(deferredSelectionBegin, deferredSelectionEnd);
				} catch (Exception ignored) {
				}
				deferredSelectionBegin = -1;
				deferredSelectionEnd = -1;
			}
		}

		if(printLog) {
			Log.d("IMM", "GUI_textChanged(text = '" + text + "')");
		}
	}

	/**
	 * Reports the EditText's selection to native code and the IME after the inner connection
	 * changed it. start and end are only range-checked; the values sent are read back from the
	 * Editable. Native code gets code-point offsets: with 'a', a surrogate-pair character and 'b',
	 * a caret at UTF-16 index 3 is sent as 2. The IME update keeps UTF-16 offsets and adds the
	 * composing span.
	 */
	private void PushSelection(int start, int end) {
		Editable editable = editText.getEditableText();
		if(editable != null) {
			int len = editable.length();
			if(start >= 0 && end >= 0 && start <= len && end <= len) {
				int selectionStart = Selection.getSelectionStart(editable);
				int selectionEnd = Selection.getSelectionEnd(editable);
				if(selectionStart >= 0 && selectionEnd >= 0) {
					PushMessage(MSG_SELECT_TEXT, "", Character.codePointCount(editable, 0, selectionStart), Character.codePointCount(editable, 0, selectionEnd));
					imm.updateSelection(this, selectionStart, selectionEnd, BaseInputConnection.getComposingSpanStart(editable), BaseInputConnection.getComposingSpanEnd(editable));
				}
			}
		}
	}

	/**
	 * Steps one code point, clamped to 0 and the length, so a surrogate pair moves as one unit: in
	 * 'a' followed by a pair, stepping back from 3 gives 1, not 2.
	 */
	private static int GetNeighborOffset(CharSequence editable, int offset, boolean backward) {
		if(backward) {
			if(offset > 0) {
				return Character.offsetByCodePoints(editable, offset, -1);
			} else {
				return 0;
			}
		} else {
			if(offset < editable.length()) {
				return Character.offsetByCodePoints(editable, offset, 1);
			} else {
				return editable.length();
			}
		}
	}

	/**
	 * IME-facing connection built with fullEditor false. Each override forwards to
	 * innerInputConnection, which edits the hidden EditText, and the editing calls also queue
	 * messages so native code replays the same change. Calls that change text stamp
	 * lastInputConnectionEditTime, which onKeyUp compares with key down times.
	 */
	public class RCLEditableInputConnection extends BaseInputConnection {

		RCLEditableInputConnection(View view) {
			super(view, false);

			if(printLog) {
				Log.d("IMM", "EditableInputConnection(textView = {" + view + "}, fullEditor = false)");
			}
		}

		/**
		 * Exposes the hidden EditText's buffer, so BaseInputConnection helpers on this object work
		 * on the same text the inner connection edits.
		 */
		@Override
		public Editable getEditable() {
			Editable editable = editText.getEditableText();

			if(printLog) {
				Log.d("IMM", "getEditable() returns {" + editable + "}");
			}

			return editable;
		}

		/**
		 * Queues committed text with value1 0; DispatchMessage hands value1 != 0 to cppHandleText,
		 * so commits arrive as false and setComposingText as true. The message is queued even when
		 * the inner call failed or threw.
		 */
		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			lastInputConnectionEditTime = SystemClock.uptimeMillis();

			boolean result = false;
			try {
				result = innerInputConnection.commitText(text, newCursorPosition);
			} catch (Exception e) {
				e.printStackTrace();
			}

			PushMessage(MSG_TEXT, text.toString(), 0, newCursorPosition);

			if(printLog) {
				Log.d("IMM", "commitText(text = '" + text + "', newCursorPosition = " + newCursorPosition + ") returns " + result);
				Log.d("IMM", "after commitText(): selectionStart = " + editText.getSelectionStart() + ", selectionEnd = " + editText.getSelectionEnd());
			}

			return result;
		}

		/**
		 * Ends composing in the EditText, then tells native code to end it too.
		 */
		@Override
		public boolean finishComposingText() {
			lastInputConnectionEditTime = SystemClock.uptimeMillis();

			boolean result = false;
			try {
				result = innerInputConnection.finishComposingText();
			} catch (Exception e) {
				e.printStackTrace();
			}

			PushMessage(MSG_FINISH_COMPOSING, "", 0, 0, 0);

			if(printLog) {
				Log.d("IMM", "finishComposingText() returns " + result);
			}

			return result;
		}

		/**
		 * Same flow as commitText but with value1 1, which marks the text as composing for
		 * cppHandleText.
		 */
		@Override
		public boolean setComposingText(CharSequence text, int newCursorPosition) {
			lastInputConnectionEditTime = SystemClock.uptimeMillis();

			boolean result = false;
			try {
				result = innerInputConnection.setComposingText(text, newCursorPosition);
			} catch (Exception e) {
				e.printStackTrace();
			}

			PushMessage(MSG_TEXT, text.toString(), 1, newCursorPosition);

			if(printLog) {
				Log.d("IMM", "setComposingText(text = '" + text + "', newCursorPosition = " + newCursorPosition + ") returns " + result);
			}

			return result;
		}

		/**
		 * The IME's start and end pass unchanged, as UTF-16 offsets, to
		 * cppHandleComposingRegionChanged through value1 and value2.
		 */
		@Override
		public boolean setComposingRegion(int start, int end) {
			boolean result = false;
			try {
				result = innerInputConnection.setComposingRegion(start, end);
			} catch (Exception e) {
				e.printStackTrace();
			}

			PushMessage(MSG_COMPOSING_REGION, "", start, end, 0);

			if(printLog) {
				Log.d("IMM", "setComposingRegion(start = " + start + ", end = " + end + ") returns " + result);
			}

			return result;
		}

		/**
		 * The EditText applies the selection first and PushSelection then reads it back, so native
		 * code and the IME get what the EditText actually holds. MoveSelectionByKeyEvent also
		 * moves the caret through this method.
		 */
		@Override
		public boolean setSelection(int start, int end) {
			boolean result = false;
			try {
				result = innerInputConnection.setSelection(start, end);
			} catch (Exception e) {
				e.printStackTrace();
			}

			PushSelection(start, end);

			if(printLog) {
				Log.d("IMM", "setSelection(start = " + start + ", end = " + end + ") returns " + result);
			}

			return result;
		}

		/**
		 * Handles IME arrow keys itself and returns true for all four, so none reach the inner
		 * connection. Left and right move the EditText selection by one code point on key down,
		 * and their key up is consumed with no action. Up and down, and left or right while the
		 * selection is unknown, become key presses for native code.
		 */
		private boolean MoveSelectionByKeyEvent(KeyEvent event) {
			switch(event.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_LEFT: {
					Editable editable = editText.getEditableText();
					// A missing Editable or selection gives -1, which picks the PushArrowKey
					// branch.
					int selectionStart = editable != null ? Selection.getSelectionStart(editable) : -1;
					int selectionEnd = editable != null ? Selection.getSelectionEnd(editable) : -1;
					if(selectionStart < 0 || selectionEnd < 0) {
						// 37 is the code GetGUIKeyFromKeyEvent gives a non-gamepad left key, so
						// native code sees the same code on both paths.
						PushArrowKey(event, 37);
					} else {
						if(event.getAction() == KeyEvent.ACTION_DOWN) {
							// Shift keeps the start and moves the end: caret 3..3 in 'abcd'
							// becomes 3..2.
							if(event.isShiftPressed()) {
								setSelection(selectionStart, GetNeighborOffset(editable, selectionEnd, true));
							} else {
								// A non-empty selection collapses to its left edge without moving
								// further, so 1..3 becomes 1..1; a caret steps back one code point
								// and stops at 0.
								if(selectionStart != selectionEnd) {
									int x = Math.min(selectionStart, selectionEnd);
									setSelection(x, x);
								} else {
									int x = GetNeighborOffset(editable, selectionEnd, true);
									setSelection(x, x);
								}
							}
						}
					}
					return true;
				}
				case KeyEvent.KEYCODE_DPAD_RIGHT: {
					Editable editable = editText.getEditableText();
					int selectionStart = editable != null ? Selection.getSelectionStart(editable) : -1;
					int selectionEnd = editable != null ? Selection.getSelectionEnd(editable) : -1;
					if(selectionStart < 0 || selectionEnd < 0) {
						PushArrowKey(event, 39);
					} else {
						if(event.getAction() == KeyEvent.ACTION_DOWN) {
							// Mirror of the left case: Shift moves the end forward, a selection
							// collapses to its right edge so 1..3 becomes 3..3, and a caret steps
							// forward, stopping at the text length.
							if(event.isShiftPressed()) {
								setSelection(selectionStart, GetNeighborOffset(editable, selectionEnd, false));
							} else {
								if(selectionStart != selectionEnd) {
									int x = Math.max(selectionStart, selectionEnd);
									setSelection(x, x);
								} else {
									int x = GetNeighborOffset(editable, selectionEnd, false);
									setSelection(x, x);
								}
							}
						}
					}
					return true;
				}
				// Up and down are never handled in the text; they always go to native code as key
				// presses.
				case KeyEvent.KEYCODE_DPAD_UP:
					PushArrowKey(event, 38);
					return true;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					PushArrowKey(event, 40);
					return true;
			}
			return false;
		}

		/**
		 * Turns an IME arrow key into an immediate down-and-up pair on ACTION_DOWN and ignores the
		 * up event, so each press yields one complete key press; only Shift is carried in the
		 * modifier bits.
		 */
		private void PushArrowKey(KeyEvent event, int key) {
			if(event.getAction() != KeyEvent.ACTION_DOWN) {
				return;
			}
			int modifiers = 0;
			if(event.isShiftPressed()) {
				modifiers |= 2; // Shift
			}
			PushMessage(MSG_KEY_DOWN, "", key, modifiers, 0, event.getEventTime());
			PushMessage(MSG_KEY_UP, "", key, modifiers, 0, event.getEventTime());
		}

		/**
		 * After the inner delete, replays the deletion as key presses: each of beforeLength gives
		 * a DEL down, a backspace text message and a DEL up, and each of afterLength a FORWARD_DEL
		 * down and up. beforeLength 2 with afterLength 0 gives six messages. The lengths serve
		 * directly as repeat counts, and the result is true whatever the inner call did.
		 */
		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			lastInputConnectionEditTime = SystemClock.uptimeMillis();

			try {
				innerInputConnection.deleteSurroundingText(beforeLength, afterLength);
			} catch (Exception e) {
				e.printStackTrace();
			}

			for(int len = 0; len < beforeLength; len++) {
				// GetGUIKeyFromKeyCode maps KEYCODE_DEL to 8 and KEYCODE_FORWARD_DEL to 46.
				int key = GetGUIKeyFromKeyCode(KeyEvent.KEYCODE_DEL);
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
				PushMessage(MSG_KEY_DOWN, "", key, 0, 0, keyEvent.getEventTime());
				PushMessage(MSG_TEXT, "\b", 0, 0);
				PushMessage(MSG_KEY_UP, "", key, 0, 0, keyEvent.getEventTime());
			}
			for(int len = 0; len < afterLength; len++) {
				int key = GetGUIKeyFromKeyCode(KeyEvent.KEYCODE_FORWARD_DEL);
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL);
				PushMessage(MSG_KEY_DOWN, "", key, 0, 0, keyEvent.getEventTime());
				PushMessage(MSG_KEY_UP, "", key, 0, 0, keyEvent.getEventTime());
			}

			if(printLog) {
				Log.d("IMM", "deleteSurroundingText(beforeLength = " + beforeLength + ", afterLength = " + afterLength + ") returns true");
			}
			return true;
		}

		/**
		 * Arrow keys are absorbed by MoveSelectionByKeyEvent; every other key goes to the inner
		 * connection.
		 */
		@Override
		public boolean sendKeyEvent(KeyEvent event) {
			lastInputConnectionEditTime = SystemClock.uptimeMillis();

			if(MoveSelectionByKeyEvent(event)) {
				if(printLog) {
					Log.d("IMM", "sendKeyEvent(event = {" + event + "}) moved the selection");
				}
				return true;
			}

			boolean result = false;
			try {
				result = innerInputConnection.sendKeyEvent(event);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(printLog) {
				Log.d("IMM", "sendKeyEvent(event = {" + event + "}) returns " + result);
			}

			return result;
		}

		/**
		 * Batch nesting is left to the inner connection and no message is queued, so native code
		 * sees each edit inside a batch as it happens.
		 */
		@Override
		public boolean beginBatchEdit() {
			boolean result = false;
			try {
				result = innerInputConnection.beginBatchEdit();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(printLog) {
				Log.d("IMM", "beginBatchEdit() returns " + result);
			}

			return result;
		}

		@Override
		public boolean endBatchEdit() {
			boolean result = false;
			try {
				result = innerInputConnection.endBatchEdit();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(printLog) {
				Log.d("IMM", "endBatchEdit() returns " + result);
			}

			return result;
		}

		/**
		 * The read calls pass straight through to the inner connection, so the IME reads the text
		 * GUI_textChanged last set plus its own edits since then.
		 */
		@Override
		public CharSequence getSelectedText(int flags) {
			CharSequence result = innerInputConnection.getSelectedText(flags);

			if(printLog) {
				Log.d("IMM", "getSelectedText(flags = " + flags + ") returns '" + result + "'");
			}

			return result;
		}

		@Override
		public CharSequence getTextBeforeCursor(int length, int flags) {
			CharSequence result = innerInputConnection.getTextBeforeCursor(length, flags);

			if(printLog) {
				Log.d("IMM", "getTextBeforeCursor(length = " + length + ", flags = " + flags + ") returns '" + result + "'");
			}

			return result;
		}

		@Override
		public CharSequence getTextAfterCursor(int length, int flags) {
			CharSequence result = innerInputConnection.getTextAfterCursor(length, flags);

			if(printLog) {
				Log.d("IMM", "getTextAfterCursor(length = " + length + ", flags = " + flags + ") returns '" + result + "'");
			}

			return result;
		}

		@Override
		public boolean commitCompletion(CompletionInfo text) {
			boolean result = false;
			try {
				result = innerInputConnection.commitCompletion(text);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.d("IMM", "commitCompletion(text = '" + text + "') returns " + result);

			return result;
		}

		@Override
		public boolean commitCorrection(CorrectionInfo correctionInfo) {
			boolean result = false;
			try {
				result = innerInputConnection.commitCorrection(correctionInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(printLog) {
				Log.d("IMM", "commitCorrection(correctionInfo = {" + correctionInfo.toString() + "}) returns " + result);
			}

			return result;
		}

		@Override
		public boolean clearMetaKeyStates(int states) {
			boolean result = false;
			try {
				result = innerInputConnection.clearMetaKeyStates(states);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(printLog) {
				Log.d("IMM", "clearMetaKeyStates(states = " + states + ") returns " + result);
			}

			return result;
		}

		@Override
		public int getCursorCapsMode(int reqModes) {
			int result = 0;
			try {
				result = innerInputConnection.getCursorCapsMode(reqModes);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(printLog) {
				Log.d("IMM", "getCursorCapsMode(reqModes = " + reqModes + ") returns " + result);
			}

			return result;
		}

		@Override
		public boolean performContextMenuAction(int id) {
			boolean result = false;
			try {
				result = innerInputConnection.performContextMenuAction(id);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(printLog) {
				Log.d("IMM", "performContextMenuAction(id = " + id + ") returns " + result);
			}

			return result;
		}

		/**
		 * Stamps the edit time like the text edits, so a key up whose press came before this
		 * action does not get a synthesized down in onKeyUp.
		 */
		@Override
		public boolean performEditorAction(int actionCode) {
			lastInputConnectionEditTime = SystemClock.uptimeMillis();

			boolean result = false;
			try {
				result = innerInputConnection.performEditorAction(actionCode);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(printLog) {
				Log.d("IMM", "performEditorAction(actionCode = " + actionCode + ") returns " + result);
			}

			return result;
		}

		/**
		 * Returns the inner result as is, possibly null; text is read only for the log line.
		 */
		@Override
		public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
			ExtractedText result = innerInputConnection.getExtractedText(request, flags);

			CharSequence text = "";
			if(result != null) {
				text = result.text;
			}

			if(printLog) {
				Log.d("IMM", "getExtractedText(request = {" + request + "}, flags = " + flags + ") returns '" + text + "'");
			}

			return result;
		}

		/**
		 * Turns down cursor-anchor updates without asking the inner connection.
		 */
		@Override
		public boolean requestCursorUpdates(int cursorUpdateMode) {
			if(printLog) {
				Log.d("IMM", "requestCursorUpdates(cursorUpdateMode = " + cursorUpdateMode + ") returns false");
			}

			return false;
		}

		@Override
		public boolean performPrivateCommand(String action, Bundle data) {
			boolean result = false;
			try {
				result = innerInputConnection.performPrivateCommand(action, data);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(printLog) {
				Log.d("IMM", "performPrivateCommand(action = '" + action + "', data = {" + data + "}) returns " + result);
			}

			return result;
		}

		@Override
		public boolean reportFullscreenMode(boolean enabled) {
			boolean result = false;
			try {
				result = innerInputConnection.reportFullscreenMode(enabled);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(printLog) {
				Log.d("IMM", "reportFullscreenMode(enabled = " + enabled + ") returns " + result);
			}

			return result;
		}
	}

	/**
	 * Returning true lets the input method framework treat this view as a text editor and ask it
	 * for an input connection.
	 */
	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	/**
	 * Builds a fresh hidden EditText carrying over the old one's text and selection, creates that
	 * EditText's own connection, and returns the wrapper instead. Creating the inner connection
	 * writes the EditText's settings into outAttrs, so inputType, imeOptions and the initial
	 * selection are written again afterwards to keep the values set here.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		String text = "";
		int selStart = 0;
		int selEnd = 0;

		// Text is copied as a String, so only the characters and the selection carry over, not
		// spans.
		if(editText != null) {
			text = editText.getText().toString();
			selStart = editText.getSelectionStart();
			selEnd = editText.getSelectionEnd();

			if(debugEditText) {
				RelativeLayout mainLayout = RCLMainActivity.rclMainActivity.findViewById(R.id.main_layout);
				mainLayout.removeView(editText);
			}
		}

		outAttrs.actionLabel = null;
		outAttrs.label = "RCLEditableInputConnection";
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		outAttrs.initialSelStart = selStart;
		outAttrs.initialSelEnd = selEnd;

		// Reassigning the field makes the shared wrapper and the GUI_* methods use this new
		// EditText from now on.
		editText = new EditText(RCLMainActivity.rclMainActivity);

		editText.setText(text, TextView.BufferType.EDITABLE);

		if(debugEditText) {
			RelativeLayout mainLayout = RCLMainActivity.rclMainActivity.findViewById(R.id.main_layout);
			mainLayout.addView(editText, 600, 100);
		} else {
			editText.setVisibility(View.INVISIBLE);
		}

		// The selection comes from the same text, and a failure here is ignored so a connection is
		// still returned.
		try {
			editText.setSelection(selStart, selEnd);
		} catch (Exception ignored) {
		}

		innerInputConnection = editText.onCreateInputConnection(outAttrs);
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		outAttrs.initialSelStart = selStart;
		outAttrs.initialSelEnd = selEnd;

		return editableInputConnection;
	}

	/**
	 * Each pointer change becomes one or more touch messages. A secondary pointer going down or up
	 * reuses ACTION_DOWN or ACTION_UP with that pointer's id, so native code treats every finger
	 * alike, and a two-finger move yields two ACTION_MOVE messages.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Times go out in seconds, so 12345 ms becomes 12.345. value1 is the pointer id.
				// The actions pushed here must match the touch cases in DispatchMessage.
				PushMotionEvent(MotionEvent.ACTION_DOWN, event.getX(), event.getY(), event.getEventTime() / 1000.0, event.getPointerId(0)); // Down
				return true;
			case MotionEvent.ACTION_MOVE:
				for(int pointerIndex = 0; pointerIndex < event.getPointerCount(); pointerIndex++) {
					PushMotionEvent(MotionEvent.ACTION_MOVE, event.getX(pointerIndex), event.getY(pointerIndex), event.getEventTime() / 1000.0, event.getPointerId(pointerIndex)); // Moves
				}
				return true;
			case MotionEvent.ACTION_UP:
				PushMotionEvent(MotionEvent.ACTION_UP, event.getX(), event.getY(), event.getEventTime() / 1000.0, event.getPointerId(0)); // End one
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
				int pointerIndex = event.getActionIndex();
				PushMotionEvent(MotionEvent.ACTION_DOWN, event.getX(pointerIndex), event.getY(pointerIndex), event.getEventTime() / 1000.0, event.getPointerId(pointerIndex)); // Additional down
				return true;
			case MotionEvent.ACTION_POINTER_UP:
				pointerIndex = event.getActionIndex();
				PushMotionEvent(MotionEvent.ACTION_UP, event.getX(pointerIndex), event.getY(pointerIndex), event.getEventTime() / 1000.0, event.getPointerId(pointerIndex)); // Additional end
				return true;
			// Cancel carries no position or pointer id; DispatchMessage passes only its time.
			case MotionEvent.ACTION_CANCEL:
				PushMotionEvent(MotionEvent.ACTION_CANCEL, 0, 0, event.getEventTime() / 1000.0, 0); // Cancel
				return true;
			// ACTION_OUTSIDE ends every pointer the event lists.
			case MotionEvent.ACTION_OUTSIDE:
				for(pointerIndex = 0; pointerIndex < event.getPointerCount(); pointerIndex++) {
					PushMotionEvent(MotionEvent.ACTION_UP, event.getX(pointerIndex), event.getY(pointerIndex), event.getEventTime() / 1000.0, event.getPointerId(pointerIndex));
				}
				return true;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Key codes whose down reached onKeyDown and whose up has not come yet; onKeyUp uses it to
	 * spot an up with no matching down.
	 */
	private final SparseBooleanArray downKeys = new SparseBooleanArray();

	/**
	 * Set from SystemClock.uptimeMillis, the same clock as KeyEvent down times, so onKeyUp can
	 * compare the two directly.
	 */
	private long lastInputConnectionEditTime = 0;

	/**
	 * Checks the event's source first, then the device's capabilities, so a key from a
	 * gamepad-capable device counts even when this event's source flags differ; with no device,
	 * only the source decides.
	 */
	private static boolean IsFromGamePad(KeyEvent event) {
		if(event.isFromSource(InputDevice.SOURCE_GAMEPAD)
				|| event.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
			return true;
		}
		InputDevice device = event.getDevice();
		return device != null
				&& (device.supportsSource(InputDevice.SOURCE_GAMEPAD)
				|| device.supportsSource(InputDevice.SOURCE_JOYSTICK));
	}

	/**
	 * Directional keys map to 37 to 40 for non-gamepad input but to 208 to 211 through
	 * GetGUIKeyFromKeyCode for gamepads, so one key code can give two GUI codes.
	 */
	private int GetGUIKeyFromKeyEvent(int keyCode, KeyEvent event) {
		if(!IsFromGamePad(event)) {
			switch(keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
					return 38;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					return 40;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					return 37;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					return 39;
			}
		}
		return GetGUIKeyFromKeyCode(keyCode);
	}

	/**
	 * Consumes every key except back and volume. Modifiers form a bit mask, so Shift plus Ctrl
	 * gives 2 | 8 = 10. The key is recorded in downKeys before queuing so onKeyUp knows its down
	 * was seen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and volume keys keep their default handling
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				return super.onKeyDown(keyCode, event);
		}

		int modifiers = 0;
		if(event.isShiftPressed()) {
			modifiers |= 2; // Shift
		}
		if(event.isAltPressed()) {
			modifiers |= 4; // Alt
		}
		if(event.isCtrlPressed()) {
			modifiers |= 8; // Control
		}
		if(event.isCapsLockOn()) {
			modifiers |= 0x10; // Caps lock
		}
		if(event.isFunctionPressed()) {
			modifiers |= 0x40; // Function
		}

		int gui_key = GetGUIKeyFromKeyEvent(keyCode, event);
		// A numpad dot coming from the system with scan code 83 is treated as delete
		if(keyCode == KeyEvent.KEYCODE_NUMPAD_DOT && event.getFlags() == KeyEvent.FLAG_FROM_SYSTEM && event.getScanCode() == 83) {
			gui_key = 46;
		}

		downKeys.put(keyCode, true);

		PushKeyDown(keyCode, event, gui_key, modifiers);

		if(printLog) {
			Log.d("IMM", "onKeyDown(keyCode = '" + keyCode + "', keyEvent = {" + event + "}) returns true");
		}

		return true;
	}

	/**
	 * Queues the key down, then the character the key types under its meta state, if any. DEL also
	 * queues a backspace text message, matching what deleteSurroundingText sends for each deleted
	 * char.
	 */
	private void PushKeyDown(int keyCode, KeyEvent event, int gui_key, int modifiers) {
		PushMessage(MSG_KEY_DOWN, "", gui_key, modifiers, 0, event.getEventTime());

		int unicodeChar = event.getUnicodeChar(event.getMetaState());
		if(unicodeChar > 0) {
			char[] chars = new char[1];
			chars[0] = (char) unicodeChar;
			PushMessage(MSG_TEXT, new String(chars), 0, 0);
		}
		if(keyCode == KeyEvent.KEYCODE_DEL) {
			PushMessage(MSG_TEXT, "\b", 0, 0);
		}
	}

	/**
	 * Mirrors onKeyDown's mapping, and when no down was seen it may first queue that down, so
	 * native code gets a full press before the up.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back and volume keys keep their default handling
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				return super.onKeyUp(keyCode, event);
		}

		int modifiers = 0;
		if(event.isShiftPressed()) {
			modifiers |= 2; // Shift
		}
		if(event.isAltPressed()) {
			modifiers |= 4; // Alt
		}
		if(event.isCtrlPressed()) {
			modifiers |= 8; // Control
		}
		if(event.isCapsLockOn()) {
			modifiers |= 0x10; // Caps lock
		}
		if(event.isFunctionPressed()) {
			modifiers |= 0x40; // Function
		}

		int gui_key = GetGUIKeyFromKeyEvent(keyCode, event);
		// A numpad dot coming from the system with scan code 83 is treated as delete
		if(keyCode == KeyEvent.KEYCODE_NUMPAD_DOT && event.getFlags() == KeyEvent.FLAG_FROM_SYSTEM && event.getScanCode() == 83) {
			gui_key = 46;
		}

		// The downKeys entry is dropped whatever follows, so each recorded down pairs with at most
		// one up.
		boolean sawKeyDown = downKeys.get(keyCode, false);

		downKeys.delete(keyCode);

		// The key down never arrived and no input connection edit happened since, so send it now
		if(!sawKeyDown && lastInputConnectionEditTime < event.getDownTime()) {
			// With the down pressed at 1000 ms and the last IME edit at 900 ms, the down is sent
			// here; with the last edit at 1100 ms only the up goes out.
			PushKeyDown(keyCode, event, gui_key, modifiers);
			if(printLog) {
				Log.d("IMM", "onKeyUp(keyCode = '" + keyCode + "') sends the press the keyboard took");
			}
		}

		PushMessage(MSG_KEY_UP, "", gui_key, modifiers, 0, event.getEventTime());

		if(printLog) {
			Log.d("IMM", "onKeyUp(keyCode = '" + keyCode + "', keyEvent = {" + event + "}) returns true");
		}

		return true;
	}

	/**
	 * Losing focus clears downKeys, since ups for keys held at that moment may never arrive and a
	 * stale entry would stop onKeyUp from sending a missing down later.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);

		if(!hasWindowFocus) {
			this.downKeys.clear();
		}
	}

	/**
	 * Lets the hidden EditText see keys before the IME does. A released back key hides the
	 * software keyboard; returning false leaves the event to normal dispatch in every case.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		editText.onKeyPreIme(keyCode, event);

		if(keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			RCLMainActivity.SetSoftwareKeyboardVisibility(false, 0, 0, 0, 0);
		}
		return false;
	}

	/**
	 * Touch entry: msg stays null and value2 to value8 stay 0; onTouchEvent passes time_point in
	 * seconds.
	 */
	public void PushMotionEvent(int action, float x, float y, double time_point, long value1) {
		synchronized(deviceMessages) {
			DeviceMessage deviceMessage = new DeviceMessage();
			deviceMessage.action = action;
			deviceMessage.x = x;
			deviceMessage.y = y;
			deviceMessage.timePoint = time_point;
			deviceMessage.value1 = value1;
			deviceMessages.add(deviceMessage);
		}
	}

	/**
	 * The short overloads zero-fill the remaining slots and timePoint and all funnel into the full
	 * version, so each message is added under the same lock.
	 */
	public void PushMessage(int action, String msg, long value1, long value2) {
		PushMessage(action, msg, value1, value2, 0, 0, 0, 0, 0, 0, 0.0);
	}

	public void PushMessage(int action, String msg, long value1, long value2, long value3) {
		PushMessage(action, msg, value1, value2, value3, 0, 0, 0, 0, 0, 0.0);
	}

	public void PushMessage(int action, String msg, long value1, long value2, long value3, long value4) {
		PushMessage(action, msg, value1, value2, value3, value4, 0, 0, 0, 0, 0.0);
	}

	public void PushMessage(int action, String msg, long value1, long value2, long value3, long value4, long value5, long value6, long value7, long value8, double timePoint) {
		synchronized(deviceMessages) {
			DeviceMessage deviceMessage = new DeviceMessage();
			deviceMessage.action = action;
			deviceMessage.msg = msg;
			deviceMessage.value1 = value1;
			deviceMessage.value2 = value2;
			deviceMessage.value3 = value3;
			deviceMessage.value4 = value4;
			deviceMessage.value5 = value5;
			deviceMessage.value6 = value6;
			deviceMessage.value7 = value7;
			deviceMessage.value8 = value8;
			deviceMessage.timePoint = timePoint;
			deviceMessages.add(deviceMessage);
		}
	}

	/**
	 * Calls one native handler per known action and drops unknown actions. Int payloads are
	 * narrowed from long with a cast, and flag slots are read as value != 0.
	 */
	private void DispatchMessage(DeviceMessage deviceMessage) {
		switch(deviceMessage.action) {
			case MotionEvent.ACTION_DOWN: // Touch down
				RCLMainActivity.cppHandleTouchBegin(deviceMessage.x, deviceMessage.y, deviceMessage.timePoint, deviceMessage.value1);
				break;
			case MotionEvent.ACTION_UP: // Touch up
				RCLMainActivity.cppHandleTouchEnd(deviceMessage.x, deviceMessage.y, deviceMessage.timePoint, deviceMessage.value1);
				break;
			case MotionEvent.ACTION_MOVE: // Touch move
				RCLMainActivity.cppHandleTouchMove(deviceMessage.x, deviceMessage.y, deviceMessage.timePoint, deviceMessage.value1);
				break;
			case MotionEvent.ACTION_CANCEL: // Touch cancel
				RCLMainActivity.cppHandleTouchCancel(deviceMessage.timePoint);
				break;
			// The back button message carries no payload.
			case MSG_BACK_BUTTON:
				RCLMainActivity.cppHandleDeviceButton(240, 0);
				break;
			case MSG_SW_KEYBOARD_APPEAR:
				RCLMainActivity.cppHandleSoftwareKeyboardAppear((int) deviceMessage.value1, (int) deviceMessage.value2, (int) deviceMessage.value3, (int) deviceMessage.value4);
				break;
			case MSG_SW_KEYBOARD_DISAPPEAR:
				RCLMainActivity.cppHandleSoftwareKeyboardDisappear();
				break;
			case MSG_SW_KEYBOARD_RESIZE:
				RCLMainActivity.cppHandleSoftwareKeyboardResize((int) deviceMessage.value1, (int) deviceMessage.value2, (int) deviceMessage.value3, (int) deviceMessage.value4, (int) deviceMessage.value5, (int) deviceMessage.value6, (int) deviceMessage.value7, (int) deviceMessage.value8);
				break;
			case MSG_TEXT:
				RCLMainActivity.cppHandleText(deviceMessage.msg, deviceMessage.value1 != 0, deviceMessage.timePoint);
				break;
			case MSG_COMPOSING_REGION:
				RCLMainActivity.cppHandleComposingRegionChanged((int) deviceMessage.value1, (int) deviceMessage.value2);
				break;
			case MSG_FINISH_COMPOSING:
				RCLMainActivity.cppHandleFinishComposing();
				break;
			case MSG_KEY_DOWN:
				RCLMainActivity.cppHandleKey((int) deviceMessage.value1, true, (int) deviceMessage.value2, deviceMessage.timePoint, deviceMessage.value3 != 0);
				break;
			case MSG_KEY_UP:
				RCLMainActivity.cppHandleKey((int) deviceMessage.value1, false, (int) deviceMessage.value2, deviceMessage.timePoint, deviceMessage.value3 != 0);
				break;
			case MSG_DEVICE_ROTATED:
				RCLMainActivity.cppHandleDeviceRotated((int) deviceMessage.value1);
				break;
			case MSG_CUTOUT_SIZE_CHANGED:
				RCLMainActivity.cppHandleCutoutSizeChanged((int) deviceMessage.value1, (int) deviceMessage.value2);
				break;
			case MSG_SCREEN_RESIZED:
				RCLMainActivity.cppHandleScreenResized((int) deviceMessage.value1, (int) deviceMessage.value2);
				break;
			case MSG_SELECT_TEXT:
				RCLMainActivity.cppHandleSelectText((int) deviceMessage.value1, (int) deviceMessage.value2);
				break;
		}
	}

	/**
	 * Copies the whole queue into localDeviceMessages under the lock and dispatches outside it, so
	 * producers wait only for the copy and messages pushed during dispatch go to the next call.
	 * localDeviceMessages is used without a lock, so only one thread may run this at a time.
	 */
	public void DispatchMessages() {
		synchronized(deviceMessages) {
			localDeviceMessages.addAll(deviceMessages);
			deviceMessages.clear();
		}

		for(int i = 0; i < localDeviceMessages.size(); i++) {
			DispatchMessage(localDeviceMessages.get(i));
		}
		localDeviceMessages.clear();
	}

	/**
	 * Maps Android key codes to the GUI's key codes: listed keys first, then letters, digits and F
	 * keys by a fixed offset, and any other code passes through unchanged.
	 */
	public int GetGUIKeyFromKeyCode(int key_code) {
		switch(key_code) {
			case KeyEvent.KEYCODE_PLUS:
				return 187;
			case KeyEvent.KEYCODE_NUMPAD_1:
				return 35;
			case KeyEvent.KEYCODE_NUMPAD_7:
				return 36;
			case KeyEvent.KEYCODE_PAGE_UP:
				return 33;
			case KeyEvent.KEYCODE_PAGE_DOWN:
				return 34;
			case KeyEvent.KEYCODE_BUTTON_A:
				return 212;
			case KeyEvent.KEYCODE_BUTTON_B:
				return 213;
			case KeyEvent.KEYCODE_BUTTON_X:
				return 214;
			case KeyEvent.KEYCODE_BUTTON_Y:
				return 215;

			// Directional keys reach these cases from gamepads, since GetGUIKeyFromKeyEvent maps
			// other sources before calling here.
			case KeyEvent.KEYCODE_DPAD_UP:
				return 209;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return 211;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return 208;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return 210;

			case KeyEvent.KEYCODE_COMMA:
				return 188;
			case KeyEvent.KEYCODE_PERIOD:
				return 190;
			case KeyEvent.KEYCODE_ALT_LEFT:
				return 164;
			case KeyEvent.KEYCODE_ALT_RIGHT:
				return 165;
			case KeyEvent.KEYCODE_SHIFT_LEFT:
				return 160;
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				return 161;
			case KeyEvent.KEYCODE_TAB:
				return 9;
			case KeyEvent.KEYCODE_SPACE:
				return 32;

			case KeyEvent.KEYCODE_ENTER:
				return 13;
			case KeyEvent.KEYCODE_DEL:
				return 8;
			case KeyEvent.KEYCODE_GRAVE:
				return 96;
			case KeyEvent.KEYCODE_MINUS:
				return 189;
			case KeyEvent.KEYCODE_EQUALS:
				return 61;
			case KeyEvent.KEYCODE_LEFT_BRACKET:
				return 219;
			case KeyEvent.KEYCODE_RIGHT_BRACKET:
				return 221;
			case KeyEvent.KEYCODE_BACKSLASH:
				return 220;
			case KeyEvent.KEYCODE_SEMICOLON:
				return 186;
			case KeyEvent.KEYCODE_APOSTROPHE:
				return 192;
			case KeyEvent.KEYCODE_SLASH:
				return 191;
			case KeyEvent.KEYCODE_AT:
				return 64;

			case KeyEvent.KEYCODE_BUTTON_L1:
				return 216;
			case KeyEvent.KEYCODE_BUTTON_R1:
				return 218;
			case KeyEvent.KEYCODE_BUTTON_L2:
				return 217;
			case KeyEvent.KEYCODE_BUTTON_R2:
				return 219;

			case KeyEvent.KEYCODE_ESCAPE:
				return 27;
			case KeyEvent.KEYCODE_FORWARD_DEL:
				return 46;
			case KeyEvent.KEYCODE_CTRL_LEFT:
				return 162;
			case KeyEvent.KEYCODE_CTRL_RIGHT:
				return 163;
			case KeyEvent.KEYCODE_CAPS_LOCK:
				return 20;

			case KeyEvent.KEYCODE_BREAK:
				return 3;
			case KeyEvent.KEYCODE_MOVE_HOME:
				return 36;
			case KeyEvent.KEYCODE_MOVE_END:
				return 35;
			case KeyEvent.KEYCODE_INSERT:
				return 45;
		}

		// KEYCODE_A is 29, so A becomes 65 and Z (54) becomes 90.
		if(key_code >= KeyEvent.KEYCODE_A && key_code <= KeyEvent.KEYCODE_Z) {
			return key_code + 36; // a - z
		}

		// KEYCODE_0 is 7, so 0 becomes 48 and 9 (16) becomes 57.
		if(key_code >= KeyEvent.KEYCODE_0 && key_code <= KeyEvent.KEYCODE_9) {
			return key_code + 41; // 0 - 9
		}

		// KEYCODE_F1 is 131, so F1 becomes 112 and F12 (142) becomes 123.
		if(key_code >= KeyEvent.KEYCODE_F1 && key_code <= KeyEvent.KEYCODE_F12) {
			return key_code - 19; // F1 - F12
		}

		// Unmapped codes go out as raw Android key codes.
		return key_code;
	}
}
