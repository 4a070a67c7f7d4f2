// Replaces FBReader's org.geometerplus.android.fbreader.FBReaderApplication: the plain Application the app's own
// Application classes extend.
package org.geometerplus.android.fbreader;

import android.app.Application;

public class FBReaderApplication extends Application {
}
