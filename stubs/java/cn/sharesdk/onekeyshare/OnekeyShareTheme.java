// Stand-in for ShareSDK's share-sheet themes (cn.sharesdk.onekeyshare.OnekeyShareTheme).
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
	CLASSIC
}
