/*
 * Process class that reports itself as the main activity class to OSUIProcess.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.ui.impl.OSUIProcess;

public class MusicHubProcess extends OSUIProcess
{
	@Override
	protected Class getMainActivityClass() {
		return MusicHubProcess.class;
	}
}
