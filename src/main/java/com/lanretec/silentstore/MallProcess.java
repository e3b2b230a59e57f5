/*
 * Process entry class that returns itself as its main activity class.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.ui.impl.OSUIProcess;

public class MallProcess extends OSUIProcess {

     protected Class getMainActivityClass() {        
        return MallProcess.class;
    }
}
