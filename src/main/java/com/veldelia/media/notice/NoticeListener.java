/*
 * Callback that MediaNoticeController calls for each notice found for a recording.
 */
package com.veldelia.media.notice;

public interface NoticeListener {

	void noticeFound(Notice notice);
}
