// Stand-in for the obfuscated FileDownloader internal u107f hands to the message station (holds no state).
package com.liulishuo.filedownloader;

public class ue0e {
}
