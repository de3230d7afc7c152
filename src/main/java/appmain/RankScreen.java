/*
 * Draws a fixed ten-row ranking table whose rank, name and score arrays are indexed by row. init
 * fills them with placeholders, loads the header labels and loads the digit strip image, and it
 * must run before paint. handleKey moves a selected row that wraps around. paint draws the
 * highlight first so the grid and text lie on top of it. Numbers are drawn digit by digit from the
 * strip image.
 */
package appmain;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Ranking table screen.
*/
public class RankScreen implements ImageRegions
{
 // Data settings.
 // init during resource initialization.
 static AppMain app;
 static BitmapFont font;    // default settings style.
 static int width;
 static int height;
 static String title="";
 
 static String rankLabel="";
 static String nameLabel="";
 static String scoreLabel="";
 
 static int[] ranks;
 static String[] names;
 static int[] values;

 static Image numberImage;
 static int selectedRow=0;

 static void init(AppMain owner,int width,int height) throws Exception
 {
	 app=owner;
	 RankScreen.width=width;
	 RankScreen.height=height;
	 ranks = new int[10];
	 names = new String[10];
	 values = new int[10];
	 for(int i=0;i<10;i++){
		 ranks[i]=0;
		 names[i]="---------------";
		 values[i]=0;
	 }
	 title="";
	 rankLabel=AppMain.getString(68157440);
	 nameLabel=AppMain.getString(68157441);
	 scoreLabel=AppMain.getString(68157442);
	 // createImage throws if the resource is missing, and the exception propagates out of init.
	 numberImage=Image.createImage("/ranknumber.png");
 }
 
 // return id of inner state to link to
 static int handleKey(int key, int keyPad) throws Exception
 {
     // Keys 1 and 32 return 1, key 64 returns 2, and any other key may move the selection and
     // returns 0.
     if ((key == 1)||(key==32))
     {
         return 1;
     }

     if (key == 64)
     {
         return 2;
     }

     // Handle cursor navigation.
     if ((keyPad & 8) != 0)
     {
         // Adding 10 keeps the modulo non-negative, so moving up from row 0 wraps to row 9.
         selectedRow=(selectedRow+10-1)%10;
     }

     if ((keyPad & 0x10) != 0)
     {
         // Moving down from row 9 wraps to row 0.
         selectedRow=(selectedRow+1)%10;
     }

     return 0;
 }

 static String getSelectedName() throws Exception
 {
     return names[selectedRow];
 }

 // Draw a number right-aligned, ending at x.
 static void drawNumber(Graphics g,int x,int y,int number) throws Exception
 {
     // The do-while draws at least one digit, so 0 shows as "0". Digits are 6 pixels wide and
     // placed right to left, least significant first. For example, 305 ending at x 283 puts 5 at
     // 277, 0 at 271 and 3 at 265.
     do{
         x-=6;
         int index=number%10;
         if(GameCanvas.clipTo(g,x,y,6,8))
         {
             // Clips to one 6x8 cell and shifts the strip left by 6*index pixels, so only the
             // digit at that index shows in the cell.
             g.drawImage(numberImage,x-6*index,y,0x10|4);
         }
         number=number/10;
     } while(number!=0);
 }

 // Draw the high score dialog.
 static void paint(Graphics g,int left,int bottom) throws Exception
 {
     // Draw highlight
     drawHighlight(g,left,bottom);
     drawGrid(g,left,bottom);

     // Draw title.
     drawTitle(g,left,bottom);
     
     // Draw header.
     drawHeader(g,left,bottom);
     
     // Draw score dialog.
     if (ranks != null)
     {
         for (int i = 0; i < ranks.length; ++i)
         {
             // draw score.
             drawRow(g,left,bottom,i);
         }
     }
}

 // Draw grid lines.
 static void drawGrid(Graphics g,int left,int bottom)  throws Exception
 {
     GameCanvas.resetClip(g);
     g.setColor(0xcccc99);
     
     // draw narrow horizontal lines.
     g.fillRect(left+3,bottom+23,234,1);//top under title
     g.fillRect(left+3,bottom+23+17,234,1);
     //vertical lines
     g.fillRect(left+3,bottom+23,1,17);
     g.fillRect(left+49,bottom+23,1,17);
     g.fillRect(left+172,bottom+23,1,17);
     g.fillRect(left+236,bottom+23,1,17);
     // Eleven lines, 17 pixels apart from bottom+42, bound the ten rows. The vertical lines below
     // are 170 pixels long, which is 10*17 and matches those rows.
     for (int i = 0; i < 11; ++i)
     {
        // draw narrow horizontal line.
         g.fillRect(left+3, bottom + 42 + 17 * i, 234, 1);
     }
     int top=bottom + 42;
     int len=170;
     // draw vertical lines.
     g.fillRect(left + 3, top, 1, len);
     g.fillRect(left + 49, top, 1, len);
     g.fillRect(left + 172, top, 1, len);
     g.fillRect(left + 236, top, 1, len);
 }

 static void drawTitle(Graphics g,int left,int bottom)  throws Exception
 {
     font.drawText(g,title, left + width / 2, bottom +  3, Graphics.TOP | Graphics.HCENTER);
 }

 // Draw player name and score line.
 static void drawRow(Graphics g,int left,int bottom,int row) throws Exception
 {     
         // draw position.
	 	int startX=left;
	 	int startY=bottom + 42 + 17 * row;
	 	// The rank ends at x 48, just left of the column line at 49, and the score ends at 235,
	 	// just left of the line at 236.
	 	drawNumber(g,startX+48,startY+5,ranks[row]);

	 	// draw nick name.
	 	font.drawText(g,names[row], startX +  52, startY + 2, Graphics.TOP | Graphics.LEFT);

	 	// draw score.
	 	drawNumber(g,startX+235,startY+5,values[row]);
 }

 static void drawHeader(Graphics g,int left,int bottom)  throws Exception
 {
     int x = left;
     int y = bottom+23+2;
     font.drawText(g,rankLabel, x + 6, y, Graphics.TOP | Graphics.LEFT);
     font.drawText(g,nameLabel, x + 52, y, Graphics.TOP | Graphics.LEFT);
     font.drawText(g,scoreLabel, x + 175, y, Graphics.TOP | Graphics.LEFT);
 }

 // Draw selected row.
 static void drawHighlight(Graphics g,int left,int bottom)  throws Exception
 {
     left+=3;
     // Uses the same row position as drawRow, with a width of 234 and a height of 17 to match the
     // grid cells.
     bottom=bottom+42+17*selectedRow;
	 GameCanvas.resetClip(g);
	 g.setColor(0x666666);
     // draw background.
     g.fillRect(left, bottom, 234, 17);
 }
}
