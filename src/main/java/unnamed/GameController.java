/*
 * Runs the game's screen state machine: key handlers and game logic call requestState, which only
 * records the target, and applyPendingState later switches the state, resets the counters, stops
 * music and does the entry work for the new state. update advances per-frame logic and render
 * draws the current state. The key handlers dispatch on state, and the ParticleField stage takes
 * over input, updating and painting in state 16. selection, frameCounter and step are shared by
 * all states and mean different things in each. loadResources must run before any state uses
 * stage, resources or textResources, and loadMusic must run before the first music call.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameController
{
    /**
     * Shared by render and by drawTypewriter, which measures typed prefixes with it, so the cursor
     * lands right after the drawn text.
     */
    public static Font smallFont = Font.getFont(
                                               Font.FACE_SYSTEM,
                                               Font.STYLE_PLAIN, Font.SIZE_SMALL );
    public int state;
    /**
     * -1 means no transition is pending; requestState sets it and applyPendingState consumes it.
     */
    public int nextState = -1;
    /**
     * Both are reset to 0 on every state change, and their meaning depends on the state: a 0..7
     * blink counter on the title screen, or the line index and character progress in the
     * typewriter.
     */
    public int frameCounter, step;
    /**
     * Cursor of whichever list is active: menu entry 0..3, option entry 0..2, or, in states 17 and
     * 18, the typewriter phase.
     */
    private int selection;

    private GameCanvas canvas;
    public ParticleField stage;
    private static Random random;
    public SpriteSheet resources;
    /**
     * Packed as fixed 6-character slots that drawScrollingFooter reads: offsets 0, 6 and 12 hold
     * the three options, and offset 18 holds the alternate label for option 1 when volume is 0.
     */
    private String soundMenuLabels =" \u7ee7\u7eed\u6e38\u620f \u97f3\u6548   \u5f00 "
		+"\u9000\u51fa\u6e38\u620f \u97f3\u6548   \u5173"; 
		
      /**
       * Packed as 4-character slots, so length()/4 gives the entry count (4) that handleMenuKey
       * and drawMenu use. Each slot must stay exactly four characters, padded with spaces.
       */
      private String menuLabels ="\u5f00\u59cb\u6e38\u620f\u6e38\u620f\u8bf4\u660e\u5173  \u4e8e\u9000\u51fa\u6e38\u620f";
		
    private TextList textLines;
    public SpriteSheet textResources;
    public MidiPlayer musicTitle, musicStage, musicOver, musicWin, musicIntro;

    /**
     * Reduces a non-negative random int modulo the range size, which gives min..max inclusive: min
     * 2 and max 5 give a value modulo 4 plus 2, so 2..5. The shared generator is created by the
     * constructor, so a GameController must exist before this is called.
     */
    public static int randomInt( int min, int max )
    {
        return  Math.abs( random.nextInt() ) % ((max - min) + 1) + min;
    }

    public GameController( GameCanvas canvas )
    {
        this.canvas = canvas;
        GameCanvas.startSecondTimer();
        // State -1 matches no case in update, render or the key handlers, so nothing runs until a
        // state is requested and applied.
        state = -1;
        random = new Random( System.currentTimeMillis() );
        random.setSeed( System.currentTimeMillis() );
    }

    /**
     * Reads the 'r' resource strictly in order. SpriteSheet keeps one sequential stream, and
     * advanceStream and loadNextImage each step to the next entry. Every reader here must
     * therefore consume exactly its own entry, and the call order must match the entry order in
     * the file.
     */
    public void loadResources()
    {
        Log.log("_loading0" );
		canvas.text ="\u9b42\u6597\u9f99 "+canvas.text;
        canvas.lineWidths[0] = 3;
        canvas.lineWidths[1] = 1;
        stage = new ParticleField( this );
        // The first 4 entries are kept in memory as frames with a 2-slot image cache; frame 2 is
        // the background drawn by the title screen and drawMenu, and frame 3 is the button strip.
        // Reading continues at entry 4.
        resources = new SpriteSheet( 'r', 4, 2 );
        stage.runner.load( resources.advanceStream() );
        stage.logo = resources.loadNextImage();
        stage.sprites = new FrameGrid( resources.loadNextImage(), 13, 13 );
        EnemyManager.loadTables( resources.advanceStream() );
        TileMap.tileSheet = resources.loadNextImage();
        TileMap.loadTileSet( resources.advanceStream(), 0, 0 );
        Log.log("1111");
		canvas.items = new TextList( resources.advanceStream() );
        Log.log("1111111111");
        canvas.itemCount = canvas.items.count;
        // Help pages hold 9 items each, rounded up: 20 items give 2 full pages plus 1 for the
        // remainder, so 3.
        canvas.pageCount = canvas.itemCount / 9;
        if ( canvas.itemCount % 9 != 0 )
        {
            canvas.pageCount++;
        }
          Log.log("1111");
		stage.tips = new TextList( resources.advanceStream() );
        Log.log("222");
        resources.close();
        Log.log("333");

        // Only the header of the 'm' resource is read here, with no frames and no cache. States 17
        // and 18 reopen it later through seekEntry, so the stream is closed now.
        textResources = new SpriteSheet( 'm', 0, 0 );
        textResources.close();
        Log.log("_loading0 end" );
    }

    public void loadMusic()
    {
        
        Log.log("_loading1" );
        // Each player loads resource /a0 to /a4 as MIDI; a missing resource leaves that player
        // silent instead of failing.
        musicTitle = new MidiPlayer( 0 );
        musicStage = new MidiPlayer( 1 );
        musicOver = new MidiPlayer( 2 );
        musicWin = new MidiPlayer( 3 );
        musicIntro = new MidiPlayer( 4 );
        // All 204 frames of the 't' resource are read into memory with a 120-image cache, so the
        // stream is no longer needed and is closed at once.
        stage.toySheet = new SpriteSheet( 't', 204, 120 );
        stage.toySheet.close();
        Log.log("_loading1 end" );
    }

    /**
     * Copies a w by h window of the image, whose top-left is (x, y), to (dx, dy) on screen by
     * clipping to the destination and shifting the image. drawMenu's call with x 0 and y 20 shows
     * image rows 20..39. The clip is then reset to the full 176 by 204 area so that later drawing
     * is not clipped.
     */
    public static void drawClippedImage( Graphics g, Image image, int dx, int dy, int x, int y, int w, int h )
    {
        g.setClip( dx, dy, w, h );
        g.drawImage( image, dx - x, dy - y, Graphics.LEFT | Graphics.TOP );
        g.setClip( 0, 0, 176, 204 );
    }

    /**
     * Steps i up within 0..m-1; past the end it wraps to 0 when b is true and stays at m-1
     * otherwise. With m 3, the value 2 becomes 0 when wrapping and stays 2 when clamping.
     */
    public static int wrapIncrement( int i, int m,boolean b)
    {
        i ++;
        if ( i  >= m )
        {
			if(b)
				i = 0;
			else
				i =  m - 1;
        }
		return i;
    }

    /**
     * Mirror of wrapIncrement: below 0 it wraps to m-1 when b is true and stays at 0 otherwise.
     * With m 3, the value 0 becomes 2 when wrapping and stays 0 when clamping.
     */
    public static int wrapDecrement( int i, int m,boolean b)
    {
        i --;

        if ( i  < 0 )
        {
			if(b)
				i = m-1;
			else
            i = 0;
        }
		return i;
    }

    /**
     * Handles the three-entry option strip of state 20. Keys 5 and 6 move right and keys 2 and 4
     * move left, both wrapping; key 21 returns straight to play, and keys 20, 22 and 5 activate
     * the current entry.
     */
    private void handleOptionKey( int kc )
    {
        switch ( kc )
        {
            case 5:
            case Canvas.KEY_NUM6:
                selection = wrapIncrement( selection, 3,true );
                break;

            case 2:
            case Canvas.KEY_NUM4:
                selection = wrapDecrement( selection, 3 ,true);
                break;

            case 21:
                requestState( 16 );
                break;

            case 20:
            case 22:
            case Canvas.KEY_NUM5:
                switch ( selection )
                {
                    case 0:
                         requestState( 16 );
                        break;

                    case 1:
                        // Only flips between 0 and 255. MidiPlayer checks volume just before
                        // starting a track, so the change affects later playback and the label
                        // that drawScrollingFooter picks.
                        MidiPlayer.volume = MidiPlayer.volume != 0 ? 0 : 255;
                        break;

                    case 2:
                        requestState( 1 );
                        break;
                }
                break;
        }
    }

    /**
     * Moves the main-menu cursor over the four entries with wrap-around and activates the entry
     * under it.
     */
    private void handleMenuKey( int kc )
    {
        switch ( kc )
        {
            case 1:
            case Canvas.KEY_NUM2:
                selection = wrapDecrement( selection, menuLabels.length()/4, true);
                break;

            case Canvas.KEY_NUM8:
            case 6:
                selection = wrapIncrement( selection, menuLabels.length()/4, true );
                break;

            case 20:
            case 22:
            case Canvas.KEY_NUM5:
                switch ( selection )
                {
                    case 0:
                        // The stage is reset before the intro text of state 17; the first level
                        // itself is loaded by drawTypewriter when that text ends.
                        stage.reset();
                        requestState( 17 );
                        break;

                    case 1:
                        requestState( 4 );
                        break;

                    case 2:
                        requestState( 3 );
                        break;

                    case 3:
                        canvas.stop();
                        break;
                }
                break;
        }
    }

    /**
     * Only state 16 forwards the key to the stage; duration is not used, and every other state
     * ignores the call.
     */
    public void handleStageInput( int kc, int duration )
    {
        switch ( state )
        {
            case 16:
                stage.forwardKey( kc );
            break;
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 17:
            case 18:
            case 19:
            case 20:
                break;
        }
    }

    public void onKeyRelease( int kc )
    {
        switch ( state )
        {
            case 0:
            case 17:
            case 18:
            case 19:
            case 1:
            case 20:
            return;
            case 16:
                break;

            case 5:
                break;
        }
    }

    /**
     * Routes a key press by state. Transitions only record their target through requestState, so
     * the current state's handling finishes before applyPendingState switches it.
     */
    public void handleKeyPress( int kc )
    {
        switch ( state )
        {
            case 0:
                // update stores this same value into canvas.heldKey, so this value does not leave
                // the title screen.
                if ( kc != 268435455 )
                {
                    requestState( 1 );
                }
                break;

            case 1:
                handleMenuKey( kc );
                break;

            case 20:
                handleOptionKey( kc );
                break;

            case 16:
                stage.onKey( kc );
                break;

            case 3:
                switch ( kc )
                {
                    case 21:
                        requestState( 1 );
                        break;
                }
                break;

            case 17:
                // In typewriter phase 1, key 21 sets the line index to 100, which is past the end
                // of any text of at most 100 lines. drawTypewriter then skips to its closing wait
                // and starts level 1.
                if ( selection == 1 && kc == 21 )
                {
                    frameCounter = 100;
                }
			break;
            case 19:
                switch ( kc )
                {
                    case 21:
                        requestState( 1 );
                        break;

                    case 22:
                          // Restarts the current level: its data is reloaded and the stage reset
                          // before play resumes.
                          stage.loadLevel( stage.level );
                        stage.reset();
                        requestState( 16 );
                        break;
                }
                break;

            case 4:
                handleHelpKey( kc );
                break;

            case 5:
                switch ( kc )
                {

                    case 22:
					    // Level 4 is the last. Key 22 leads to the ending text instead of
					    // loading level 5.
					    if(stage.level==4)
						{
						  requestState( 18 );
						  break;
						}
                        stage.loadLevel( stage.level + 1 );
                        requestState( 16 );
                        break;
					   
                    case 21 :
					    // On the last level key 21 is ignored, so only key 22 leaves this screen.
					    if(stage.level==4)
						   break;
                        requestState( 1 );
                        break;
                }
                break;
        }
    }

    /**
     * Per-frame logic: the title screen cycles frameCounter through 0..7 for the blinking prompt,
     * and state 16 advances the stage.
     */
    public void update()
    {
        switch ( state )
        {
            case 0:
                frameCounter++;
                frameCounter &= 0x7;
                break;

            case 16:
                stage.update();
                // For runner states 13, 10, 9, 5 and 3 the method returns here and leaves the held
                // key unchanged.
                switch ( stage.runner.state )
                {
                    case 13:
                    case 10:
                    case 9:
                    case 5:
                    case 3:
                        return;
                }
			// Otherwise a positive held key is overwritten with 268435455 (0x0FFFFFFF) after each
			// stage update; zero and negative values are left as they are.
			if(canvas.heldKey > 0 )canvas.heldKey = 268435455;
                break;

            case 17:
            case 18:
            case 19:
                break;
        }
    }

    /**
     * Applies a recorded transition at one point in the frame. The counters are zeroed and any
     * playing track is stopped before the entry actions run, so every state starts with
     * frameCounter 0, step 0 and no music. With nothing pending (nextState below 0) it returns
     * without changing anything.
     */
    public void applyPendingState()
    {
        if ( nextState < 0 )
        {
            return;
        }
        canvas.refresh();
        state = nextState;
        nextState = -1;
        frameCounter = 0;
        step = 0;
        MidiPlayer.stopCurrent();
        switch ( state )
        {

            case 0:
            Log.log("a");
                GameCanvas.startTimer( 50 );
                // Frame 2 becomes resources.currentImage, which render draws as the title
                // background.
                resources.loadFrame( 2 );
                musicIntro.playLooped();
                Log.log("a2");
                break;

            case 1:
                selection = 0;
                MidiPlayer.stopCurrent();
                GameCanvas.startSecondTimer();
				
                // Both image caches are emptied on returning to the menu, and drawMenu reloads
                // frames 2 and 3 on demand.
                stage.toySheet.clearCache();
                resources.clearCache();
                break;

            case 3:
                break;

            case 4:
                canvas.page = 0;
                break;

            case 5:
                // Started here, after the stop above, so that the stage-clear track is heard.
                musicStage.playOnce();
                break;
            case 16:
                // Clearing the cache during play also sets resources.currentImage to null.
                resources.clearCache();
                musicIntro.playLooped();
                break;
            case 17:
                textLines = null;
                // seekEntry reopens the 'm' resource positioned at entry 5 for this text, and
                // state 18 uses entry 4 the same way. Setting selection to 0 starts drawTypewriter
                // in its frame phase.
                textLines  = new TextList( textResources.seekEntry( 5 ));
                textResources.close();
                selection = 0;
                break;
            case 18:
                textLines = null;
                textLines  = new TextList( textResources.seekEntry( 4 ));
                textResources.close();
                break;
            case 19:
                musicOver.playOnce();
                break;

            case 20:
                selection = 0;
                break;
        }
    }

    public void requestState( int nextState )
    {
        this.nextState = nextState;
    }

    /**
     * Fills the fixed 176 by 204 area that all drawing here treats as the screen.
     */
    public void fillScreen( Graphics g, int color )
    {
        g.setColor( color );
        g.fillRect( 0, 0, 176, 204 );
    }

    /**
     * Draws the current state. For state 20 frameCounter is advanced here, inside
     * drawScrollingFooter, because update does nothing for that state.
     */
    public void render( Graphics g )
    {
        g.setFont( smallFont );
        switch ( state )
        {
            case 0:
                g.drawImage( resources.currentImage, 0, 0, Graphics.LEFT | Graphics.TOP );
                // The prompt shows while frameCounter is 0..3 of the 8-frame cycle that update
                // keeps, so it blinks. It is drawn in black at four one-pixel offsets and then in
                // white on top, which outlines the text.
                if ( frameCounter < 4 )
                {
                    g.setColor( 0 );
                    g.drawString( "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 176 /2 - 1, 140,
                       Graphics.TOP | Graphics.HCENTER);
                    g.drawString( "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 176 /2 + 1, 140,
                        Graphics.TOP | Graphics.HCENTER);
                    g.drawString( "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 176 / 2, 140 + 1,
                        Graphics.TOP | Graphics.HCENTER);
                    g.drawString( "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 176 / 2, 140 - 1,
                        Graphics.TOP | Graphics.HCENTER);
                    g.setColor( 0xffffff );
                    g.drawString( "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 176 / 2, 140,
                        Graphics.TOP | Graphics.HCENTER );
                }				
               // Each footer line gets one black copy, shifted one pixel down and right, as a
               // shadow.
               g.setColor( 0 );
			   g.drawString( "\u638c\u4e0a\u6e38\u620f", 176 / 2 + 1, 204 - 19 + 1,
			Graphics.BOTTOM | Graphics.HCENTER);
			g.drawString( "www.portal.example", 176 / 2 + 1, 204 -19 + 1+18,
			Graphics.BOTTOM | Graphics.HCENTER);
			
				g.setColor( 0xffffff );
				g.drawString( "\u638c\u4e0a\u6e38\u620f", 176 / 2, 204 - 19,
					Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString( "www.portal.example", 176 / 2, 204 -19 +18,
                               Graphics.BOTTOM | Graphics.HCENTER);
                                               
                break;

            case 1:
                drawMenu( g );
                break;

            case 3:
                canvas.drawAbout( g );
                break;

            case 4:
                canvas.drawHelp( g );
                break;

            case 5:
                fillScreen( g, 0 );
                g.setColor( 0xffffff );
                // Level 4 gets its own message and a single key label; other levels show the level
                // number and two labels.
                if(stage.level==4)
				{
				 g.drawString( "\u6700\u7ec8\u5173 \u5b8c\u6210", 176 / 2, 82,
					Graphics.TOP | Graphics.HCENTER );
					drawRightSoftKey( g, "\u7ed3\u675f", 0xff00 );
				}
				else
				{
                g.drawString( "\u7b2c "+stage.level+" \u5173 \u5b8c\u6210", 176 / 2, 82,Graphics.TOP | Graphics.HCENTER);
                drawRightSoftKey( g, "\u4e0b\u4e00\u5173", 0xff00 );
				 drawLeftSoftKey( g, "\u4e3b\u83dc\u5355", 0xff00 );
				}
                break;

            case 16:
                stage.paint( g );
                break;

            case 17:
            case 18:
                drawTypewriter( g );
                break;

            case 19:
                // frameCounter works as a once-only flag here. applyPendingState sets it to 0, the
                // panel is painted on that first render, and afterwards it stays 1, so later
                // frames repaint only the bottom strip with the key labels.
                if(frameCounter==0)
                {
                 fillScreen( g, 0 );
               g.setColor( 0xff );
               g.fillRoundRect(( 176 - 80 ) / 2,40, 80, 20,10,10 );
               g.setColor( 0xffffff );
                g.drawRoundRect(( 176 - 80 ) / 2-1,40-1, 80+1, 20+1,10,10 );
               g.setColor( 0xffffff );
                g.drawString( "\u6e38\u620f\u7ed3\u675f", 176 / 2, 42, Graphics.TOP | Graphics.HCENTER );
                }
                frameCounter=1;
                g.setColor( 0 );
                g.fillRect( 0, 204 - 16, 176, 16 );
                drawRightSoftKey( g, "\u91cd\u65b0\u5f00\u59cb", 0xffff88 );
                drawLeftSoftKey( g, "\u9000\u51fa", 0xffff88 );
                break;

            case 20:
                drawScrollingFooter( g );
                break;
        }
    }

    public void drawRightSoftKey( Graphics g, String label, int color )
    {
        canvas.drawRightText( g, label, color );
    }

    public void drawLeftSoftKey( Graphics g, String label, int color )
    {
        canvas.drawLeftText( g, label, color );
    }

   

    /**
     * Draws the option strip of state 20: the selected entry's label from soundMenuLabels and two
     * arrow marks that move outward, with frameCounter advancing through 0..7 on each call.
     */
    private void drawScrollingFooter( Graphics g )
    {
        g.setColor( 0 );
        g.fillRect( 0, 204 - 20,  176, 20 );
        // Slot i starts at i*6, but entry 1 uses slot 3 (offset 18) instead when volume is 0.
        int substringOffset = selection * 6;
        switch ( selection )
        {
            case 1:
                if ( MidiPlayer.volume == 0 )
                {
                    substringOffset = 6 * 3;
                }
                break;
        }
        g.setColor( 0xffff88 );
        g.drawSubstring( soundMenuLabels, substringOffset, 6, 176 / 2, 204 - 2,Graphics.BOTTOM | Graphics.HCENTER );
        frameCounter++;
        frameCounter &= 0x7;
        // For frameCounter 5..7 the arrows switch to a brighter colour; for 0..4 they keep the
        // label colour.
        if ( frameCounter > 4 )
        {
            g.setColor( 0xffff00 );
        }
        // pulseOffset runs from 7 down to 0 as frameCounter rises. The left arrow's tip at
        // 2+offset therefore moves from x 9 to x 2, and the right arrow's tip at 173-offset moves
        // from x 166 to x 173, before both jump back.
        int pulseOffset = 7 - frameCounter;
        g.drawLine( 6 + pulseOffset, 204 - 9, 6 + pulseOffset, 204 - 6 - 9 );
        g.drawLine( 6 - 1 + pulseOffset, 204 - 9, 2 + pulseOffset, 204 - 3 - 9 );
        g.drawLine( 2 + pulseOffset, 204 - 3 - 9, 6 - 1 + pulseOffset, 204 - 6 - 9 );
        g.drawLine( 169 - pulseOffset, 204 - 9, 169 - pulseOffset, 204 - 6 - 9 );
        g.drawLine( 170 - pulseOffset, 204 - 9, 173 - pulseOffset, 204 - 3 - 9 );
        g.drawLine( 173 - pulseOffset, 204 - 3 - 9, 170 - pulseOffset, 204 - 6 - 9 );
    }

    /**
     * Draws frame 2 as the background, then one 100 by 20 button from frame 3 for each menu entry,
     * at y 108, 130, 152 and 174. The 2-slot cache built in loadResources holds both frames, so
     * loading them again on each call finds them in the cache.
     */
    private void drawMenu( Graphics g )
    {
        resources.loadFrame( 2 );
        g.drawImage( resources.currentImage, 0, 0, Graphics.LEFT | Graphics.TOP );
        int y = 108;
        int indent = 0;
        resources.loadFrame( 3 );
        for ( int i = 0; i < menuLabels.length()/4; i++ )
        {
            indent = 0;
            if ( selection == i )
            {
                indent += 4;
                g.setColor( 0x0055BBFF);
                // Frame 3 holds two button looks stacked: rows 20..39 for the selected entry and
                // rows 0..19 for the others. The selected label is also shifted 4 pixels right.
                drawClippedImage( g, resources.currentImage, 0, y - 2, 0, 20, 100, 20 );
            }
            else
            {
                g.setColor( 0x00FFFFFF);
                drawClippedImage( g, resources.currentImage, 0, y - 2, 0, 0, 100, 20 );
            }
            g.drawSubstring( menuLabels, i*4, 4, 10 + indent, y, Graphics.TOP | Graphics.LEFT );
            y += ( 11 +  11 );
        }
    }
    
    /**
     * Pages clamp at the first and last page instead of wrapping; key 21 returns to the menu.
     */
    private void handleHelpKey( int kc )
    {
        switch ( kc )
        {
            case 2:
            case Canvas.KEY_NUM4:
              canvas.page = wrapDecrement( canvas.page, canvas.pageCount,false );
                break;

            case 5:
            case Canvas.KEY_NUM6:
                canvas.page = wrapIncrement( canvas.page, canvas.pageCount,false );
                break;

            case 21:
                requestState( 1 );
                break;
        }
    }
    
    /**
     * Plays a text screen in two phases chosen by selection. Phase 0 draws a growing frame. Phase
     * 1 types textLines at one character every two calls, with frameCounter as the line index and
     * step as twice the number of typed characters.
     */
    private void drawTypewriter( Graphics g )
    {
        int w = 176 - 8;
        int h = 204 - 8;
        switch ( selection )
        {
            // frame grows downwards until it fills the screen
            case 0:
                fillScreen( g, 0x084905 );
				// The frame grows by 10 pixels per call, so it reaches h (196) after 20 calls,
				// ending at 200.
				frameCounter =frameCounter+10;
                g.setColor( 0xff00 );
                g.drawRect( 3+1, 3+1, w-1, frameCounter );
                if ( frameCounter >= h )
                {
                    selection = 1;
                    frameCounter = 0;
                }
                break;

            // text is typed line by line with a blinking cursor
            case 1:
                // After the last line, step keeps counting as a delay. Once it exceeds 10, about
                // 11 calls later, state 17 loads level 1 and starts play, and state 18 returns to
                // the menu.
                if ( frameCounter >= textLines.count )
                {
                    step++;
                    if ( step > 10 )
                    {
                        switch ( state )
                        {
                            case 17:
                            stage.loadLevel( 1 );
                            requestState( 16 );
                                break;
                            case 18:
                             requestState(1);
                                break;
                        }
                    }
                    return;
                }
                if ( frameCounter % 9 + step == 0 )
                {
                    fillScreen( g, 0x084905 );
                }
                int lineHeight = 19;
                int y = 6 + ( ( frameCounter % 9 ) * ( lineHeight ) );
                g.setColor( 0xffffff );
                g.drawString( textLines.getLine( frameCounter ),6, y , Graphics.TOP | Graphics.LEFT );
                // The whole line is drawn, then everything right of the first step/2 characters is
                // painted over with the background, so only the typed prefix stays visible.
                int cursorX = 6 + smallFont.substringWidth( textLines.getLine( frameCounter ),0,step/2 );
                g.setColor( 0x084905 );
                g.fillRect( cursorX, y,  176-cursorX, lineHeight );
                // On odd steps the cursor is drawn in the background colour and so hidden, which
                // makes it blink on every call.
                if ( ( step & 1 ) == 1 )
                {
                    g.drawChar( '_', cursorX, y, Graphics.TOP | Graphics.LEFT );
                }
                else
                {
                    g.setColor( 0xffffff );
                    g.drawChar( '_', cursorX, y, Graphics.TOP | Graphics.LEFT );
                }
                step++;
                // A line ends when step/2 passes its length: a 3-character line advances once step
                // reaches 8, that is after 8 calls, and the cursor is erased first.
                if ( step >>1 > textLines.getLine( frameCounter ).length() )
                {
                    g.setColor( 0x084905 );
                    g.drawChar( '_', cursorX, y, Graphics.TOP | Graphics.LEFT );
                    frameCounter++;
                    step = 0;
                }
                g.setColor( 0xff00 );
               g.drawRect( 3+1, 3+1,w-1, h-1  );
           switch ( state )
           {
               // Only the intro text of state 17 shows a key label, matching the skip that
               // handleKeyPress handles.
               case 17:
                   drawLeftSoftKey( g, "\u8df3\u8fc7", 0xffffff );
               break;
               case 18:
               break;
           }
                break;
        }
    }
	
	
}
