package com.lanretec.framework.ui.impl;

parcelable OSIPCMessage;
