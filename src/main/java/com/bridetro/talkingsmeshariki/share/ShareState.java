/*
 * Stages of a FacebookSharer; setState decides which moves between them are allowed.
 */
package com.bridetro.talkingsmeshariki.share;

enum ShareState {
	IDLE,
	AUTH,
	SENDING_FEED,
	FINISHED,
	CANCEL,
	ERROR
}
