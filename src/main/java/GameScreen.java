import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * 遊戲啟動畫面繪圖與呼叫流程
 * 
 * */


//為 GameScreen(遊戲起始畫面) 類別的宣告，繼承父類別 Canvas，且實作 Runnable 介面
public final class GameScreen extends Canvas implements Runnable {
	//定義 GamePlus 畫面之狀態
	private int state;
	//定義 GamePlus 畫面之寬度
	private int width;
	//定義 GamePlus 畫面之高度
	private int height;
	
	//定義背景線條用圖
	private Image bgLineImage;
	//定義遊戲縮圖用圖 
	private Image thumbImage; 
	//定義遊戲標誌用圖
	private Image logoImage; 
	//定義遊戲聲音圖示用圖
	private Image soundIcon; 
	//定義星星用圖
	private Image starImage; 
	//定義其它遊戲選項用圖
	private Image moreGameImage;
	//定義退出確定用圖 
	private Image exitConfirmImage; 
	
            
        //定義是否播放音效
	public static boolean soundPlaying = false;    

	//宣告音訊播放器
	private Player musicPlayer = null;
	//所屬的 MIDlet
	private GameMidlet midlet;
	//目前狀態下已繪製的畫面數
	private static int frameCount = 0;
	private Thread thread = null;
	//遊戲播放開設判斷
	private boolean running = false;
	//遊戲暫停判斷值/繼續判斷值
	public boolean paused = false;
	private static boolean ready = false;
	//定義遊戲畫面中線之初始 x 軸值
	private static int centerX = 60;
	//定義遊戲畫面中線之初始 y 軸值
	private static int centerY = 160;

	private Image gplusLogoImage;
	private int partCount; 
	//圖片 x  y 軸寬高坐標陣列位置 
	private int[][] partBounds;
	private int objectCount; 
	private int[][] objectData;
	private int[][][] objectFrames; 
	private int sequenceCount;
	private int[][][] sequences; 
	private int[][] sequenceParams; 

	//目前播放的動畫序列與步驟
	private int sequenceIndex = 0;
	private int sequenceStep = 0;


	//檔案例外存取處理，GameScreen 類建構式設定
	public GameScreen(GameMidlet midlet, int mode)
	{
		this.midlet = midlet;
		//是否為全螢幕顯示值
		setFullScreenMode(true);

		//取得目前遊戲畫面可顯示之寬度值
		width = getWidth();
		//取得目前遊戲畫面可顯示之高度值
		height = getHeight();

		//判斷 mode 參數是否為 0
		if (mode != 0)
		{
			//If(條件式為真){將 state(遊戲畫面狀態值)設定為 4}
			state = 4;
			try
			{
				//從檔案 moreGame.png 的路徑指定給 moreGameImage 變數
				moreGameImage = Image.createImage("/moreGame.png");
				//從檔案 exitConfirm.png 的路徑指定給 exitConfirmImage 變數
				exitConfirmImage = Image.createImage("/exitConfirm.png");
			}
			catch (Exception ignore)
			{
			}
		}
		else
		{
			//If(條件式為真){將 state(遊戲畫面狀態值)設定為 1}
			state = 1;
			// The center is updated only if every image loads. On any failure centerX and centerY
			// keep 60 and 160, and the later images stay null.
			try
			{
				// 從檔案 star.png 的路徑指定給 starImage 變數
				starImage = Image.createImage("/star.png");
				// 從檔案 gameLogo.png 的路徑指定給 logoImage 變數
				logoImage = Image.createImage("/gameLogo.png");
				// 從檔案 asksound.png 的路徑指定給 soundIcon 變數
				soundIcon = Image.createImage("/asksound.png");
				// 從檔案 bgline.png 的路徑指定給 bgLineImage 變數
				bgLineImage = Image.createImage("/bgline.png");
				// 從檔案 gthumb.png 的路徑指定給 thumbImage 變數
				thumbImage = Image.createImage("/gthumb.png");
				// 載入標誌動畫相關資源
				loadResources();

				// 將目前畫面中線之 x 軸設定為寬度的 2 分之 1 值
				centerX = width >> 1;
				// 將目前畫面中線之 y 軸設定為高度的 2 分之 1 值
				centerY = height >> 1;
			}
			catch (Exception ignore)
			{
			}
		}
	}

	private void playMusic()
	{
		try
		{
			//建立由指定的輸入流讀取資料的 DataInput 物件
			DataInputStream dataStream = new DataInputStream(this.getClass().getResourceAsStream("/sound1.mid"));
			//建立 MIDI 播放器
			musicPlayer = Manager.createPlayer(dataStream, "audio/midi");
			//開始播放
			musicPlayer.start();
		}
		//傳入例外宣告參數為 Exception 型態
		catch (Exception e)
		{
			//印出錯誤訊息 Stack Trace
			e.printStackTrace();
		}
	}

/**
 * 設定 GamePLus 遊戲目前畫面狀態和歸零
 * 	
 * @param nextState
 * 
 * **/	
	private void setState(int nextState)
	{	
		//將遊戲畫面 state(狀態值)設定為輸入之引數值
		state = nextState;
		//畫面計數歸零
		frameCount = 0;
	}

/**
 * 啟動重繪執行緒
 * 
 * **/		
	public final void start()
	{	
		//將 running 值設定為 true(啟動)
		running = true;
		//建立一個背景執行緒
		thread = new Thread(this);
		//啟動執行緒
		thread.start();
	}

/**
 * 每 100 毫秒重新繪製一次畫面
 * 
 * **/	
	public final void run()
	{
		// The loop repaints every 100 ms whether or not the screen is shown, and stops when running
		// becomes false, once the logo animation hands over to the game.
		while (running)
		{	
			try
			{
				//判斷畫面是否未顯示
				if (!isShown())
				{	
					//重新繪製
				
					repaint();
					
					Thread.sleep(100);
					
				}
				else
				{ 
					//重新繪製
					repaint();
					
					//等待 100 毫秒
					Thread.sleep(100);
				}
			}
			catch (Exception ignore)
			{
			}
			
		}
	}
/**
 * 畫面被隱藏時設為暫停
 * 
 * **/	
	public final void hideNotify()
	{			
		// paint now shows only the resume prompt until a key is pressed.
		paused = true;
	}

/**
 * 畫面顯示時不做任何處理
 * 
 * **/	
	public final void showNotify()
	{
	}

/**
 * 繪出遊戲畫面
 * 
 * @param graphics	 圖像繪圖物件
 * 
 * **/	
	public final void paint(Graphics graphics)
	{
		//將遊戲畫面底色設定為底黑色
		fillScreen(graphics, 0x0);
		// Returning early here skips the frameCount increment, so timed states do not advance
		// while the resume prompt is up.
		if (paused == true)
		{
			//將顏色設定為白色
			graphics.setColor(0xFFFFFF);
			//繪出輸入之字串
			graphics.drawString("按任意键继续", width >> 1, ((height - 20) >> 1), Graphics.HCENTER | Graphics.TOP);
			return;
		}
		else
		{
			switch (state)
			{
			case 1: // 遊戲內建標誌圖示
				{
					drawLogo(graphics);
					// frameCount is checked before it is incremented, so this fires on the 22nd
					// painted frame, about 2.2 seconds at the 100 ms repaint period.
					if (frameCount > 20)
					{
						setState(2);
					}
					break;
				}
			case 2: // 遊戲內建標誌
				{
					drawLogo(graphics);
					graphics.setClip(0, 0, width, height);
					int stripY = height - 22 - 6 - 6;
					// width / 64 + 1 columns also cover a partial last column. For example, width
					// 240 gives 4 columns, which span 256 px.
					for (int x = 0; x < width / 64 + 1; x++)
					{
						// Each 64x6 clip shows the icon strip starting 42 px in and 11 px down.
						graphics.setClip(x * 64, stripY, 64, 6);
						graphics.drawImage(soundIcon, x * 64 - 42, stripY - 11, Graphics.TOP | Graphics.LEFT);
					}
					graphics.setClip((width - 71) >> 1, stripY - 30, 71, 11);
					graphics.drawImage(soundIcon, ((width - 71) >> 1) - 42, stripY - 30, Graphics.TOP | Graphics.LEFT);
					// The image is shifted 21 px left of the clip, so this corner shows the icon's
					// second 21x22 cell. The left corner below shows the first.
					graphics.setClip(width - 3 - 21, height - 3 - 22, 21, 22);
					graphics.drawImage(soundIcon, width - 3 - 21 - 21, height - 3 - 22, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(3, height - 3 - 22, 21, 22);
					graphics.drawImage(soundIcon, 3, height - 3 - 22, Graphics.TOP | Graphics.LEFT) ;
					graphics.setClip(0, 0, 480, 570);
					break;
				}
			case 3: // 遊戲內建標誌動作
				{
					// The step advances once per paint. When the last step is reached the game is
					// started, but this paint still draws that last step.
					int i3;
					
					//尚未播放到最後一步時前進一步
					if (sequenceStep < sequences[sequenceIndex].length - 1)
					{
					//每啟始一次遞增 1						
					sequenceStep += 1;
					}
					else if (sequenceStep >= sequences[sequenceIndex].length - 1)
					{
					//動畫播放完畢，進入遊戲
					new AppHost(midlet);
					GameMidlet.logoShowing = false;
					AppHost.start();
					GameMidlet.showGame();
					// The logo music, when it was chosen and plays, is released so that the game's
					// own sounds play alone, and this screen's repaint thread ends.
					if (soundPlaying && musicPlayer != null)
					{
						musicPlayer.close();
						musicPlayer = null;
					}
					running = false;
					}
					graphics.setClip(0, 0, width, height);
					//將底色設定為深灰色
					fillScreen(graphics, 0x1A1917);
					// Lines 0 to 4 land at x 0 to 40. Lines 5 to 8 land at 240 + 10 * (i3 - 1),
					// which is x 280 to 310.
					for (i3 = 0; i3 < 9; i3++)
					{
						if (i3 < 5)
						{
							graphics.drawImage(bgLineImage, i3 * 10, centerY - 160, Graphics.TOP | Graphics.LEFT);
						}
						else
						{
							graphics.drawImage(bgLineImage, 240 + 10 * (i3 - 1), centerY - 160, Graphics.TOP | Graphics.LEFT);
						}
					}

					//以畫面中心為基準繪出目前步驟的標誌圖塊
					int animX = centerX;
					int animY = centerY;
					// Column 2 of a step selects the object whose parts are drawn this frame.
					int objectIndex = sequences[sequenceIndex][sequenceStep][2];
					i3 = objectData[objectIndex][8];
					for (int animFrame = 0; animFrame < i3; animFrame++)
					{
						int partIndex = objectFrames[objectIndex][animFrame][6];
						int partX = animX + objectFrames[objectIndex][animFrame][4];
						int partY = animY + objectFrames[objectIndex][animFrame][5];
						// Column 0 chooses the draw mode: -1 draws the part mirrored, extending
						// left from partX; 1 draws it unmirrored. Any other value draws nothing.
						int flipX = objectFrames[objectIndex][animFrame][0];
						if (flipX == -1)
						{
							graphics.setClip(partX - partBounds[partIndex][1], partY, partBounds[partIndex][1], partBounds[partIndex][0]);
							graphics.drawRegion(gplusLogoImage, partBounds[partIndex][2], partBounds[partIndex][3], partBounds[partIndex][1], partBounds[partIndex][0], Sprite.TRANS_MIRROR, partX - partBounds[partIndex][1], partY, Graphics.LEFT | Graphics.TOP);
						}
						else if (flipX == 1)
						{
							// The clip and the image are both shifted right by one pixel, so they
							// stay aligned.
							graphics.setClip(partX + 1, partY, partBounds[partIndex][1], partBounds[partIndex][0]);
							graphics.drawImage(gplusLogoImage, partX - partBounds[partIndex][2] + 1, partY - partBounds[partIndex][3], Graphics.TOP | Graphics.LEFT);
						}
					}
					graphics.setClip(0, 0, width, height);
					break;
				}
			case 4: // 其它遊戲標誌
				{
					int horizontalOffset = 4;
					int verticalOffset = 4;
					int firstRed = 4;
					int firstGreen = 4;
					int firstBlue = 4;
					boolean isTransitioning = false;
					graphics.setColor(0);
					graphics.fillRect(0, 0, width, height);
					graphics.drawImage(moreGameImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
					graphics.setColor(0xFFFFFF);
					
					// 從兩側向中間繪出漸層分隔線
					int fontHeight = Font.getDefaultFont().getHeight();
					for (int x = 4; x <= width / 2 - 4; x++)
					{
						graphics.setColor((firstRed << 16) + (firstGreen << 8) + firstBlue);
						graphics.fillRect(x, height - fontHeight - verticalOffset - 2 - 6 - 6, 1, 2);
						graphics.fillRect(width - x - 1, height - fontHeight - verticalOffset - 2 - 6 - 6, 1, 2);
						if (isTransitioning == false)
						{
							// Each pixel adds 255 / (width / 2 - 4) plus 1 to every channel. For
							// width 240 that is 2 + 1 = 3 per pixel, so red goes from 4 past 255
							// after 84 steps, at x = 87.
							firstRed += (255 / (width / 2 - 4)) + horizontalOffset - 3;
							firstGreen += 255 / (width / 2 - 4) + 1;
							firstBlue += 255 / (width / 2 - 4) + 1;
							if (firstRed > 255)
							{
								isTransitioning = true;
								graphics.setColor(0xFFFFFF);
								// Once red overflows, the rest of the span, 2 * (width / 2 - x)
								// pixels from x, is filled white in one call and the loop stops.
								graphics.fillRect(x, height - fontHeight - verticalOffset - 2 - 6 - 6, (width / 2 - x) << 1, 2);
								break;
							}
						}
					}
					// The right corner shows the image's second 39 px column, and the left corner
					// shows its first.
					graphics.setClip(width - 5 - 39, height - 3 - 17, 39, 17);
					graphics.drawImage(exitConfirmImage, width - 5 - 39 - 39, height - 3 - 17, Graphics.TOP | Graphics.LEFT);
					graphics.setClip(5, height - 3 - 17, 39, 17);
					graphics.drawImage(exitConfirmImage, 5, height - 3 - 17, Graphics.TOP | Graphics.LEFT);
					break;
				}
			default:
				break;
			}
		}
		frameCount += 1;
	}

/**
 * 以指定顏色填滿整個畫面
 * 
 * **/	
	private void fillScreen(Graphics graphics, int backgroundColor)
	{		
		// The clip is reset first because earlier drawing may leave a narrow clip, which would
		// limit the fill.
		graphics.setClip(0, 0, width, height);
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, width, height);
	}

/**
 * 標誌圖像繪出設定，座標上取圖長寬設定
 * 
 * @param graphics	 圖像繪圖物件 
 * **/		
	private void drawLogo(Graphics graphics)
	{
		// Subtraction binds tighter than >>, so this is (width - logoWidth) / 2. The logo's bottom
		// sits 4 px plus the star image's height above the vertical center.
		graphics.drawImage(logoImage, (width - logoImage.getWidth() >> 1), (height >> 1) - (logoImage.getHeight() + starImage.getHeight() + 4), Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(thumbImage, (width - thumbImage.getWidth() >> 1), (height >> 1) - 8, Graphics.TOP | Graphics.LEFT);
	}		

/**
 * 按鍵按下處理器
 * @param keyCode	 按鍵按下後的鍵碼
 * **/
	protected final void keyPressed(int keyCode)
	{	
		//判斷目前是否暫停
		if (paused == true)
		{
			//確認下一次按鍵按下後的狀態，將下一次的狀態值設為 false(也就是將暫停值設為 false)
			paused = false;
		}
		//判斷輸入之鍵碼(KeyCode)是否為右軟鍵
		if (keyCode == -7 || keyCode == -22 || keyCode == 22)
		{
			//判斷目前遊戲狀態是否為遊戲的起始標誌畫面
			if (state == 2)
			{
				//將遊戲顯示畫面狀態設定為遊戲開頭標誌動畫
				setState(3);
				//將背景音樂關閉
				soundPlaying = false;			
			}
			else if (state == 4)
			{
				//結束 MIDlet
				midlet.destroyApp(true);
			}
		}
		//判斷輸入之鍵碼是否為左軟鍵
		else if (keyCode == -6 || keyCode == -21 || keyCode == 21)
		{
			//判斷目前遊戲狀態是否為遊戲的起始標誌畫面
			if (state == 2)
			{

				//執行背景音樂
				playMusic();
				//將背景音樂開啟
				soundPlaying = true;
				//將遊戲顯示畫面狀態設定為遊戲開頭標誌動畫
				setState(3);			
			}
			else if (state == 4)
			{
				// destroyApp is skipped if platformRequest throws.
				try
				{
					//開啟更多遊戲的網址
					midlet.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
					//結束 MIDlet
					midlet.destroyApp(true);
				}
				//傳入例外宣告參數為 Exception 型態
				catch (Exception localException)
				{
					//印出錯誤訊息 Stack Trace
					localException.printStackTrace();
				}
			}
		}
	}

	/**
	 * 判斷座標是否位於以 (areaX, areaY) 為左上角、寬 61 高 62 的區域內
	 * 
	 * @param x	x 軸座標 
	 * @param y	y 軸座標 
	 * @param areaX	區域左上角 X 軸座標
	 * @param areaY	區域左上角 Y 軸座標
	 * @param areaWidth	區域寬度(未使用)
	 * @param areaHeight	區域高度(未使用)
	 * 
	 * **/
	private static boolean isInside(int x, int y, int areaX, int areaY, int areaWidth, int areaHeight)
	{
		//判斷輸入之 x 軸值是否在圖片的 x 軸值內變動
		if (x > areaX && x < areaX + 61)
		{
			//判斷輸入之 y 軸值是否在圖片的 y 軸值內變動
			if (y > areaY && y < areaY + 62)
			{
				// Edges are excluded: x equal to areaX or areaX + 61 does not count as inside.
				return true;
			}
		}
		return false;
	}

	/**
	 * 判斷輸入的 x, y 軸是否為圖標上之座標區間
	 * 若為，是則執行事件處理器
	 * 
	 * @param x	x 軸繪圖顯示值 
	 * @param y	y 軸繪圖顯示值 
	 * 
	 * **/	
	public final void pointerPressed(int x, int y)
	{
		//判斷游標按下的位置上的 x y 軸鍵碼是否為圖案寬度和高度之內
		if (isInside(x, y, -17, height - 3 - 22 - 20, 61, 62))
		{
			//判斷遊戲顯示畫面是否為起始標誌畫面
			if (state == 2)
			{				
				//將遊戲顯示畫面狀態設定為遊戲開頭標誌動畫
				setState(3);
				//執行背景音樂播放
				playMusic();
				//將背景音樂狀態設定為播放
				soundPlaying = true;
			}
			else if (state == 4)
			{
				// This path calls destroyApp only after platformRequest returns without throwing.
				try
				{
					//開啟更多遊戲的網址
					midlet.platformRequest
					("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
					//結束 MIDlet
					midlet.destroyApp(true);
				}
				//傳入例外宣告參數為 Exception 型態
				catch (Exception e)
				{
					//顯示錯誤的 stack trace 資訊 e.printStackTrace()
					e.printStackTrace();
				}
			}
		}
		else if (isInside(x, y, width - 3 - 21 - 20, height - 3 - 22 - 20, 61, 62))
		{
			//判斷遊戲畫面狀態是否為起始畫面
			if (state == 2)
			{
				//將遊戲顯示畫面狀態設定為遊戲開頭標誌動畫
				setState(3);
			}
			else if (state == 4)
			{
				//結束 MIDlet
				midlet.destroyApp(true);
			}
		}
	}
	/**
	 * 讀取 GPlus 標誌圖片與動畫資料
	 * 
	 * **/	
	private void loadResources()
	{					
		try
		{
			//載入 GPlus 標誌圖
			gplusLogoImage = Image.createImage("/gpluslogo.png");
			//建立由指定的輸入流讀取資料的 DataInput 物件
			DataInputStream dataStream = new DataInputStream(getClass().getResourceAsStream("/gplogo.bin"));
			// The file is a run of big-endian ints: partCount, then 4 ints per part (height,
			// width, source x, source y, as paint uses them).
			partCount = dataStream.readInt();
			partBounds = new int[partCount][4];
			
			for (int i = 0; i < partCount; i++)
			{					
				partBounds[i][0] = dataStream.readInt();					
				partBounds[i][1] = dataStream.readInt();					
				partBounds[i][2] = dataStream.readInt();					
				partBounds[i][3] = dataStream.readInt();
			}

			objectCount = dataStream.readInt();
			// This int is read and kept only locally, but it must still be consumed so the object
			// records that follow start at the right offset.
			int frameIndex = dataStream.readInt();
			// Each object has 9 ints. The ninth is the number of 7-int frame rows that follow, and
			// paint draws exactly that many rows.
			objectData = new int[objectCount][9];
			objectFrames = new int[objectCount][][];
			for (int i = 0; i < objectCount; i++)
			{
				objectData[i][0] = dataStream.readInt();
				objectData[i][1] = dataStream.readInt();
				objectData[i][2] = dataStream.readInt();
				objectData[i][3] = dataStream.readInt();
				objectData[i][4] = dataStream.readInt();
				objectData[i][5] = dataStream.readInt();
				objectData[i][6] = dataStream.readInt();
				objectData[i][7] = dataStream.readInt();
				objectData[i][8] = dataStream.readInt();
				int rowCount = objectData[i][8];
				objectFrames[i] = new int[rowCount][7];

				for (int j = 0; j < rowCount; j++)
				{ 
					for (int k = 0; k < 7; k++)
					{
						objectFrames[i][j][k] = dataStream.readInt();
					} 
				}
			}
			// Each sequence holds a step count, then 3 ints per step, then 5 parameters. A
			// truncated or negative count throws and is only printed, leaving later entries null.
			sequenceCount = dataStream.readInt();
			sequences = new int[sequenceCount][][];
			sequenceParams = new int[sequenceCount][5];

			for (int i = 0; i < sequenceCount; i++)
			{    
				//讀取一變數
				int numSteps = dataStream.readInt();
				sequences[i] = new int[numSteps][3];

				for (int j = 0; j < numSteps; j++)
				{
					for (int k = 0; k < 3; k++)
					{
						sequences[i][j][k] = dataStream.readInt();
					}
				}

				for (int j = 0; j < 5; j++)
				{
					sequenceParams[i][j] = dataStream.readInt();
				}
			} 
		}
		//傳入例外宣告參數為 Exception 型態
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
