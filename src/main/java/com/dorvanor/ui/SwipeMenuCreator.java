/*
 * Single-method callback that is passed a SwipeMenu through create.
 */
package com.dorvanor.ui;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
