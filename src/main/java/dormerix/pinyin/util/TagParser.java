/*
 * Returns the text between the first opening tag of a name and the first closing tag after it,
 * with the index just past that closing tag; any missing piece gives content "" and endIndex -1.
 */
package dormerix.pinyin.util;

/**
 * 在字串中尋找指定標籤所包住的內容
 *
 */

public class TagParser { 
  public TagParser() {  
  }
  
  public TagMatch findTagContent(String tag, String input) { 
      int bt = input.indexOf("<" + tag);
      if (bt==-1) { 
          return new TagMatch("", -1);  
      }
      // Later searches run on this suffix, so gt and et are offsets from bt.
      input = input.substring(bt);
      // <pre> or <pre something>
      int gt = input.indexOf('>');
      if (gt==-1) { 
          return new TagMatch("", -1);  
      }
      int et = input.indexOf("</" + tag + ">");
      if (et==-1) { 
          return new TagMatch("", -1);  
      }
      String s = input.substring(gt+1, et); 
      // bt + et is the closing tag's position in the original input; for input ab<p>x</p> and tag
      // p, bt=2, gt=2, et=4, content x, endIndex 2+4+4=10.
      return new TagMatch(s , bt  + et + ("</" + tag + ">").length()); 
  }
  
  public class TagMatch { 
      public String content;
      public int    endIndex;
      TagMatch (String content, int endIndex) { 
         this.content = content;
         this.endIndex = endIndex;  
      }
  }
  
}
