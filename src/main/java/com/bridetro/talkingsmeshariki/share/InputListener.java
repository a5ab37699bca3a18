/*
 * Receives what the input dialog produced: the submitted text or a cancel.
 */
package com.bridetro.talkingsmeshariki.share;

public interface InputListener {
	void onSubmit(String text);

	void onCancel();
}
