/*
 * Draws the in-game overlays on a Canvas and runs a short noise effect, all through static state
 * shared with the entity classes. paintState picks the HUD by hudMode; in mode 1 it draws a bonus
 * counter, a radar of nearby bullets and the player, a countdown and a charge bar. paintEnemies
 * puts animated edge markers for type-50 entities that are away from the camera. updateParticles
 * counts down PlayerEntity.attackTimer and seeds or ages the staticLines records that paintStatic
 * then draws, so it must run before paintStatic each tick.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable 
{
	private static int[] frameIndices =
	{
	    0,1,2,3,4,5,6,7,8,
	    10,12,14,15,
	    18,19,
	    23,
	    27,
	    31,
	    35,
	    41,45,46,50,51,53,54,55,56,57,58,59,60,61,62,65
	};
	private static int[] bonusRange =
	{
	    0,7
	};
	
	private static int frameCounter = 0;
	private static FrameSet soundPlayer;
	
	public static Random random;
	public static TileMap sprites[];
	public static int screenId = 0; 
	public static int dialogH = 0;		
	public static int cursorX,cursorY; 
	public static int frameTick;
	static byte hudMode;				  
	static short bonusScore;			  
	static int entityCount;			  
	static Sprite2[] entities;		  
	static Sprite2[] bullets;	  
	private static PlayerEntity player;	  
	/**
	 * World positions are fixed-point with 10 fractional bits; callers shift right by 10 to get
	 * screen pixels.
	 */
	static int cameraX,cameraY; 
	static int boundsRight,boundsBottom; 
	static int tickCount;			  
	private static Image radarImage;
	static boolean showIndicator;				  
	/**
	 * Thirty records: [0] remaining life (0 means free), [1] row, [2] start x, [3] length, [4]
	 * dash count read by paintStatic, [6] number of secondary lines.
	 */
	private static int[][] staticLines;		  

	
	
	private static void paintState(Graphics graphics)
	{
		// The HUD is skipped while PlayerEntity.isAi is set, except on screen 56.
		if ( (!PlayerEntity.isAi) || (screenId == 56) )
	{
	    switch (hudMode)
	    {
	    case 0:
	    case 3:
	    case 4:
	    case 5:
	    case 6:
			drawHud(graphics);
	        break;
	
	    default:
	        break;
	
	    case 1:
	        Graphics g = graphics;
	        selectPage(0);
	        soundPlayer.setFrame(2);
	        drawText(g, (new StringBuffer()).append("").append(PlayerEntity.bonus).append("/").append(5000).toString(), 120, -3, 1);
	        // Places the radar frame above the bottom edge of the 320-pixel screen, leaving room
	        // for the cell from sprites[58].
	        int i = 320 - (sprites[51].cellHeight[15] - 6) - 3 - sprites[58].cellHeight[19];
	        // The radar is square, with side k equal to the smaller inner size of cell 15.
	        int k = sprites[51].cellWidth[15] - 6 <= sprites[51].cellHeight[15] - 6 ? sprites[51].cellWidth[15] - 6 : sprites[51].cellHeight[15] - 6;
	        g.setClip(3, i - 3, k + 6, k + 6);
	        g.drawImage(radarImage, 6, i - 3, 20);
	        sprites[51].drawCell(g, 16, 3, i - 3, 0);
	        // radar markers for bullets near the player
	        for (int j = 0; j < bullets.length; j++)
	        {
	            if ((bullets[j] != null) && (bullets[j].params[2] > 0)
	                    && bullets[j].posX > player.posX - 983040 && bullets[j].posX < player.posX + 983040)
	            {
	                // Because + binds tighter than <<, the margin is (320 + half cell height) <<
	                // 10. A position equal to the margin maps to x 6, and one at boundsRight minus
	                // the margin maps to k + 6.
	                int i1 = ((bullets[j].posX - (320 + sprites[44].cellHeight[6] / 2 << 10)) * k) / (boundsRight - 2 * (320 + sprites[44].cellHeight[6] / 2 << 10)) + 3 + 3;
	                int k1 = ((bullets[j].posY - (320 + sprites[44].cellHeight[6] / 2 << 10)) * k) / (boundsBottom - 2 * (320 + sprites[44].cellHeight[6] / 2 << 10));
	                g.setColor(0xff0000);
	                switch (bullets[j].params[1])
	                {
	                case 8:
	                case 19:
	                    for (int l1 = 0; l1 <= 1; l1++)
	                        g.drawLine((i1 + -1 + l1) - 1, (i + k1) - l1, (i1 + 1) - l1, (i + k1) - l1);
	
	                    break;
	
	                // Draws a diamond of radius 2: row offset i2 spans 4 - 2|i2| pixels, so the
	                // rows are 1, 3, 5, 3 and 1 pixels wide.
	                case 9: 
	                case 13:
	                case 25:
	                case 28:
	                case 29:
	                    for (int i2 = -2; i2 <= 2; i2++)
	                        g.drawLine(i1 + -2 + (i2 <= 0 ? -i2 : i2), (i + k1) - i2, (i1 + 2) - (i2 <= 0 ? -i2 : i2), (i + k1) - i2);
	
	                    break;
	
	                default:
	                    g.fillRect(i1 - 1, (i + k1) - 1, 2, 2);
	                    break;
	                }
	            }
	        }
	
	        g.setColor(0xffffff);
	        int j1 = ((player.posX - (320 + sprites[44].cellHeight[6] / 2 << 10)) * k) / (boundsRight - 2 * (320 + sprites[44].cellHeight[6] / 2 << 10)) + 3 + 3;
	        int j2 = ((player.posY - (320 + sprites[44].cellHeight[6] / 2 << 10)) * k) / (boundsBottom - 2 * (320 + sprites[44].cellHeight[6] / 2 << 10));
	        g.setColor(0xffffff);
	        // Four edges of a 5x5 box with the corners left open mark the player.
	        g.drawLine(j1 - 2, i + j2 + 2 - 1, j1 - 2, (i + j2) - 2 + 1);
	        g.drawLine(j1 + 2, i + j2 + 2 - 1, j1 + 2, (i + j2) - 2 + 1);
	        g.drawLine((j1 - 2) + 1, i + j2 - 2, (j1 + 2) - 1, i + j2 - 2);
	        g.drawLine((j1 - 2) + 1, i + j2 + 2, (j1 + 2) - 1, i + j2 + 2);
	        // Restores the full 240x320 clip after the radar clip.
	        g.setClip(0, 0, 240, 320);
	        // The remaining time is shown in units of 15 ticks and never goes below zero; with 300
	        // ticks left it shows 20.
	        if (bonusScore - tickCount < 0)
	            drawText(g, " 0", 0, -3, 4);
	        else
	            drawText(g, (new StringBuffer()).append(" ").append((bonusScore - tickCount) / 15).toString(), 0, -3, 4);
	
	        short w = sprites[51].cellWidth[17];
	        short h = sprites[51].cellHeight[17];
	        int x = 240 - w - 3;
	        int y = i - 3 + sprites[51].cellHeight[16] - h;
	        sprites[51].drawCell(g, 17, x, y, 0);
	        g.setColor(0x1DFFF1);
	        g.fillRect(x + 3, y + 3, w - 6, h - 6);
	        g.setColor(0x1B1B1B);
	        // Dark cover over the bar shrinks as chargeLevel rises toward 50. If h is 46, charge
	        // 25 leaves a 20-pixel cover over the 40-pixel bar.
	        g.fillRect(x + 3, y + 3, w - 6, (h - 6) - (PlayerEntity.chargeLevel * (h - 6)) / 50);
	        if (showIndicator)
	            drawDecoration(g, 0, 18);
	        break;
	    }
	}
	    if (0x5a == screenId)		  
	        drawDecoration(graphics, 2, 12);
}


	private static void paintEnemies(Graphics graphics)
	{
		for (int j = 0; j < entityCount; j++)
		    if ((entities[j] != null) && (entities[j].type == 50) && (!entities[j].isNearCamera()))
		    {
				// Entities with params[0] 13 and params[1] 15 or 23 are marked along the bottom
				// edge at their own screen x, using layer 3.
				if (0x0f == entities[j].params[1] && 0x0d == entities[j].params[0] || 
					0x17 == entities[j].params[1] && 0x0d == entities[j].params[0])
		        {
		            int i = entities[j].posX - cameraX >> 10;
		            int k = tickCount % sprites[39].layerSizes[3];
		            sprites[39].drawCellEntry(graphics, 3, k, i, 320, 0);
		        } 
		else
		        if (entities[j].isInScreenBand() && (entities[j].params[2] > 0))
		        {
		            int af[] = entities[j].computeBounds();
		            // The marker row is the vertical midpoint of the bounds returned by
		            // computeBounds, converted to screen pixels.
		            int l = (af[3] + af[1]) / 2 - cameraY >> 10;
		            int j1 = 0;
		            int i1 = 1;
		            // 0x1e000 is 120 << 10, half the 240-pixel width. Entities right of the view
		            // centre are marked at x 240 with layer 2, the others at x 0 with layer 1.
		            if (entities[j].posX > cameraX + 0x1e000)
		            {
		                j1 = 240;
		                i1 = 2;
		            }
		            // The animation frame cycles with tickCount through the layer's entry count.
		            int k1 = tickCount % sprites[39].layerSizes[i1];
		            sprites[39].drawCellEntry(graphics, i1, k1, j1, l, 0);
		        }
		    }
	    
	}

	
	// draws random-coloured noise lines while the attack timer runs
	private static void paintStatic(Graphics graphics)
	{
		if (PlayerEntity.attackTimer == 0)	      
		    return;
		for (int i = 0; i < 30; i++)
		{
		    if (0 == staticLines[i][0])	  
		        continue;
		    int k = staticLines[i][1];
			// Rows outside the 320-pixel height are dropped.
			if (k < 0 || k >= 320)
		        continue;
		    int j = staticLines[i][2];
		    int l = staticLines[i][3];
		    for (int i1 = 0; i1 <= 0; i1++)
		    {
		        // The main run is clamped to x in [0, 239).
		        for (int k1 = j <= 0 ? 0 : j; k1 < (239 <= j + l ? 239 : j + l); k1++)
		        {
		            // Green is drawn from 132..255 and red and blue are 11748 / green, which gives
		            // 46..89. For example, green 132 gives 89.
		            int l1 = 0x84 + (random.nextInt() & 0x7fffffff) % 124;
		            int k2 = 0x2de4 / l1;
		            if (0x7f < l1 && 0x7f < k2)		   
		                continue;
		            graphics.setColor(k2 << 16 | l1 << 8 | k2);
		            graphics.fillRect(k1, k, 1, 1);
		        }
		
		        for (int j1 = 1; j1 <= staticLines[i][4]; j1++)
		        {
		            // Dash j1 covers 3 pixels, starting 3 * (2 * j1 - 1) past the main run's end,
		            // so dashes and gaps alternate every 3 pixels.
		            for (int i2 = 0 >= j + l + ((j1 << 1) - 1) * 3 ? 0 : j + l + ((j1 << 1) - 1) * 3; i2 < (239 <= j + l + (j1 << 1) * 3 ? 239 : j + l + (j1 << 1) * 3); i2++)
		            {
		                int i3 = 0x84 + (random.nextInt() & 0x7fffffff) % 124;
		                int l3 = 0x2de4 / i3;
		                if (0x7f < i3 && 0x7f < l3)		   
		                    continue;
		                graphics.setColor(l3 << 16 | i3 << 8 | l3);
		                graphics.fillRect(i2, k, 1, 1);
		            }
		
		        }
		
		        k++;
		    }
		}
    
	}

	
	private static void updateParticles()
	{
		if (PlayerEntity.attackTimer == 0)	     
		    return;
		// Every call consumes one tick of the effect, so the effect lasts as many updates as
		// attackTimer held.
		PlayerEntity.attackTimer--;
		for (int i = 0; i < 30; i++)
		{
		    // Only slots 0..5 spawn new primaries; slots 6..29 are filled as their secondaries.
		    if (staticLines[i][0] == 0 && i < 6)
		    {
		        // No new lines start during the last five ticks, so the effect fades out.
		        if (5 >= PlayerEntity.attackTimer)	     
		            continue;
		        // Lines start from the left edge (0) or the right edge (240), each half the time.
		        int k = (0 + (random.nextInt() & 0x7fffffff) % 2) * 240;
		        int j = 90;
		        int l = 4;
		        if (PlayerEntity.attackTimer < 10)
		        {
		            // In the last ticks the maximum length shrinks by 6 per tick, down to a floor
		            // of 10. With 7 ticks left it is 90 - 18 = 72.
		            j = 10 >= 90 - 6 * (10 - PlayerEntity.attackTimer) ? 10 : 90 - 6 * (10 - PlayerEntity.attackTimer);
		            l = 2;
		        }
		        staticLines[i][1] = 0 + (random.nextInt() & 0x7fffffff) % 321;
		        staticLines[i][6] = 0 + (random.nextInt() & 0x7fffffff) % (l + 1);
		        staticLines[i][2] = k;
		        staticLines[i][3] = 10 + (random.nextInt() & 0x7fffffff) % ((j - 10) + 1);
		        if (staticLines[i][2] > 0)
		            staticLines[i][2] -= staticLines[i][3];
		        staticLines[i][0] = 2 + (random.nextInt() & 0x7fffffff) % 4;
		        for (int j1 = 0; j1 < staticLines[i][6]; j1++)
		        {
		        	// secondary lines follow the six primary ones
		        	int nodeIdx = 6 + (i << 2) + j1;
		            // Secondaries stay within 15 rows of their primary. With up to 4 per primary,
		            // index 6 + 4i + j1 reaches at most 6 + 20 + 3 = 29.
		            staticLines[nodeIdx][1] = staticLines[i][1] + (0 + (random.nextInt() & 0x7fffffff) % 31) - 15;
		            staticLines[nodeIdx][2] = k;
		            staticLines[nodeIdx][3] = 10 + (random.nextInt() & 0x7fffffff) % ((j - 10) + 1);
		            if (staticLines[nodeIdx][2] > 0)
		                staticLines[nodeIdx][2] -= staticLines[nodeIdx][3];
		            staticLines[nodeIdx][0] = 2 + (random.nextInt() & 0x7fffffff) % 4;
		        }
		
		    } else if (staticLines[i][0] > 0)
		        staticLines[i][0]--;
		}
    
	}
	


}
