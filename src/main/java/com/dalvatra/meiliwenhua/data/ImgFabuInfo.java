/*
 * Holds a filename and an aid string, both empty until set.
 */
package com.dalvatra.meiliwenhua.data;

public class ImgFabuInfo {
   public String filename = ""; 
   public String aid = "";
   
   public ImgFabuInfo(){
	   
   }
   
}
