/**
 * The board is held as grid[layer][x][z]: 5 layers, 18 columns and 12 rows in half-tile steps. One
 * tile spans two cells, so side neighbours sit two cells apart. A cell above 0 holds a tile whose
 * face is the value minus 1 (faces 0 to 21, face 0 being the joker), and 0 is empty. Each face
 * appears an even number of times in both decks (44 and 88 values), so pairs stay complete only
 * when a layout sets exactly as many bits as values are assigned.
 */
public final class TileBoard {

	/** Short tile deck. */
	int [] shortDeck = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21};
	
	/** Long tile deck. */
	int [] longDeck = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,	0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,	0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,	0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21};
	
	/** 5 layers by 18x12 tiles. */
	private int [][][] grid;

	/** Total number of tiles on this level. */
	public int tileCount;
	
	/** Board layouts. Each int is one row of 18 tiles, one bit per tile; 12 rows per layer, laid-out layer-by-layer for 5 layers. */
	private int [][] layouts = {
		{
			87381,0,87381,0,69905,0,4369,0,273,0,17,0,
			69905,0,69905,0,17,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,0,0,0,0
		},
		{
			87381,0,87381,0,69905,0,69905,0,4369,0,4369,0,
			87381,0,87381,0,69905,0,69905,0,4369,0,4369,0,
			69905,0,69905,0,273,0,273,0,0,0,0,0,
			0,0,0,0,0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,0,0,0,0
		},
		{
			87381,0,69905,0,83013,0,69905,0,83013,0,87381,0,
			83013,0,69905,0,83013,0,69905,0,83013,0,69905,0,
			16385,0,4096,0,1024,0,256,0,64,0,65552,0,
			16384,0,4096,0,1024,0,256,0,64,0,65536,0,
			0,0,0,0,0,0,0,0,0,0,65536,0
		},
		{
			87381,0,65537,0,70993,0,70993,0,65537,0,87381,0,
			87381,0,65537,0,70993,0,70993,0,65537,0,87381,0,
			1345,0,0,0,1344,0,1344,0,0,0,66880,0,
			0,0,0,0,256,0,256,0,0,0,0,0,
			0,0,0,0,0,0,0,0,0,0,0,0
		}};

	/** Working array to store tile values. */
	private int [] shuffled = new int[longDeck.length];

	/** Free tile positions. */
	private int [][] positions = new int[longDeck.length][3];
	
	/** A more usable cursor index, points to currently selected item in an sorted array of available spaces. */
	private int cursorIndex;
	
	/** Number of currently free tiles. */
	private int freeCount;
	
	/** TileA to be cleared. */
	private int matchTileA;
	
	/** TileB to be cleared. */
	private int matchTileB;
	
	/** TileA position to be cleared. */
	private int matchAX;
	/**
	 * Pixel offsets from originX and originY, already shifted for the layer. The Y values grow by
	 * slideStep on each paint while matchAnimating is true.
	 */
	private int matchAY;
	
	/** TileB position to be cleared. */
	private int matchBX;
	private int matchBY;

	/** Speed at which tiles slide off when cleared. */
	private int slideStep;
	
	/** Cursor position. */
	private int cursorX;
	/**
	 * All three at -1 hide the cursor, because paintBoard draws it only when cursorLayer equals a
	 * layer index.
	 */
	private int cursorLayer;
	private int cursorZ;
	
	/** 1st Selected tile. */
	private int selX;
	/**
	 * All three at -1 mean nothing is selected, and the select key tests all three.
	 */
	private int selLayer;
	private int selZ;
	
	/** 2nd Selected tile. */
	private int sel2X;
	private int sel2Layer;
	private int sel2Z;
	
	/** Player score. */
	private int score;

	/** Game timer. */
	private int timer;
	/**
	 * When true, handleKey counts timer down; when false, it counts timer up.
	 */
	private boolean timerRunning;
	
	/** True when all tiles are shown, toggled by matching jokers. */
	private boolean revealed;
	
	/** Time passed since the level timer was set. */
	private int sinceMove;
	
	/** Image to highlight 1st selection. */
	private int hintImage;
	
	/** Default cursor. */
	private int cursorImage;
	private int cursorImageAlt;
	
	/** Selection image. */
	private int selectImage;
	
	/** Image shown on an invalid selection. */
	private int warnImage;
	
	/** Image for a tile that is not free. */
	private int noTileImage;

	/** Cursor blink phase. */
	private int blinkPhase = 0;
	
	/** True while matched tiles slide off. */
	private boolean matchAnimating;

	/** Effect display countdown. */
	private int effectTimer;
	
	/** Show the selection effect if true. */
	private boolean showHighlight;

	/** Show the warning effect if true. */
	private boolean showWarning;

	/** True if there are move available. */
	private boolean hasMoves;

	/** True when the level is complete. */
	private boolean levelComplete;

	/** True when no more input is handled. */
	private boolean gameEnded;

	/** Tile width. */
	private static int tileWidth;

	/** Tile height. */
	private static int tileHeight;

	/** Edge offset. */
	private static int originX;

	/** Edge offset. */
	private static int originY;

	/** Tile images. */
	private int [] tileImages = new int[22];
	
	/** Hints. */
	private int hints;
	
	/** Sound played when trying to clear an invalid tile. */
	private MidiPlayer noTileMusic;
	
	/** Play sound when clearing tiles. */
	private MidiPlayer clearMusic;
	
	/** Play sound when clearing jokers. */
	private MidiPlayer jokerMusic;

	/** 	
	 * Initialize a new game.
	 */
	public TileBoard(int [] images, int playerOffset) {
		
		/* Copy tile images. */
		for(int i=0; i<22; i++) {
			// images must hold at least playerOffset+28 entries: 22 faces followed by the six
			// cursor and marker images.
			tileImages[i] = images[playerOffset+i];
		}

		/* Load cursor and marker images. */
		cursorImage = images[playerOffset+22];
		cursorImageAlt = images[playerOffset+23];
		hintImage = images[playerOffset+24];
		selectImage = images[playerOffset+25];
		warnImage = images[playerOffset+26];
		noTileImage = images[playerOffset+27];

		/* Tile size from the first tile image. */
		tileWidth = ImageBank.getImageWidth(tileImages[0]); 
		// These are static, so the most recently built board sets the tile size for all boards.
		tileHeight = ImageBank.getImageHeight(tileImages[0]);

		/* Load sounds. */
		noTileMusic = new MidiPlayer("NO_TILE.MID");
		clearMusic = new MidiPlayer("CLEAR.MID");
		jokerMusic = new MidiPlayer("JOKER.MID");
		
		/* Initialize score. */
		score = 0;

		/* Determine the slide off speed. */
		slideStep = GameCanvas.getScreenHeight()/GameCanvas.getTicksPerSecond();

		/* Create the 5x18x12 tile grid. */
		grid = new int[5][18][12];
	}

	/** 	
	 * Return true when the level is cleared. 
	 */
	public final boolean isComplete() {
		return this.levelComplete;
	}
	
	/** 	
	 * Return the number of hints available. 
	 */
	public final int getHints() {
		return this.hints;
	}
	
	/** 	
	 * Deduct hint from the hint counter. 
	 */
	public final void useHint() {
		// Never drops below 0. The game-end check in updateFreeTiles sees the change only on its
		// next run.
		hints = (hints>0) ? hints-1 : 0;
	}
	
	/** 	
	 * Initialize the level. 
	 */
	public final void startLevel(int layout, boolean longDeck, boolean shuffle) {
		
		/* Clear tile grid. */
		for(int y=0; y<5; y++) {
			for(int x=0; x<18; x++) {
				for(int z=0; z<12; z++) {
					grid[y][x][z] = -1;
				}
			}
		}

		/* Determine the offset of the board layout. */
		originX = (GameCanvas.getScreenWidth() - (9*tileWidth))/2;
		originY = (GameCanvas.getScreenHeight() - (6*tileHeight))/2;
		
		/* Initially no tiles are selected. */
		selX = -1;
		selLayer = -1;
		selZ = -1;
		
		/* 2nd is also unavailable. */
		sel2X = -1;
		sel2Layer = -1;
		sel2Z = -1;
	
		/* Load the desired layout. */
		loadLayout(layout);

		/* Randomize and assign tiles. */
		if(longDeck) {
			assignTiles(this.longDeck,this.longDeck.length, shuffle);
		}
		else {
			assignTiles(this.shortDeck,this.shortDeck.length, shuffle);
		}
		
		/* Reset the level state. */
		this.hasMoves = true;
		this.levelComplete = false;
		this.gameEnded = false;
		
		/* Initially no tiles are selected. */
		selX = -1;
		selLayer = -1;
		selZ = -1;
		
		/* 2nd is also unavailable. */
		sel2X = -1;
		sel2Layer = -1;
		sel2Z = -1;

		/* Invalidate the cursor. */
		cursorX = -1;
		cursorLayer = -1;
		cursorZ = -1;
		
		/* Hide effects. */
		effectTimer = 0;
		showHighlight = false;
		showWarning = false;
		
		/* One hint per level. */
		this.hints = 1;
		
		/* Initialize scoring. */
		score = 0;
		
		/* Start with non-free tiles hidden. */
		this.revealed = false;
		
		/* Reset the cursor. */
		resetCursor();
		
		/* Invalidate the cursor again. */
		cursorX = -1;
		cursorLayer = -1;
		cursorZ = -1;
	}

	/**
	 * Position the cursor.
	 */
	public final void resetCursor() {
		
		/* Set the cursor. */
		cursorX = 10;
		// Seed point: the free tile nearest to column 10, row 5 by squared x/z distance becomes
		// the cursor.
		cursorLayer = 0;
		cursorZ = 5;
		
		/* Update the cursor along side the free positions. */
		updateFreeTiles(true);
	}

	/**
	 * Set and start the game timer.
	 */
	public final void setTimer(int timer) {
		
		/* Will the timer run. */
		if(timer > 0) timerRunning = true;
		else timerRunning = false;
		
		this.timer = timer;
		this.sinceMove = 0;
	}

	/**
	 * Get the time left to complete the level.
	 */
	public final int getTimer() {
		return timer;
	}

	/**
	 * Load the tile positions of a layout.
	 */
	public final void loadLayout(int layout) {

		/* Layout out of range. */
		if(layout >= layouts.length) layout = 0;
		
		int layoutOffset = 0;
		for(int y=0; y<5; y++) {
			for(int z=0; z<12; z++) {
				for(int x=0; x<18; x++) {
					// Bit x of a row entry marks cell x, so an entry of 5 fills x=0 and x=2.
					grid[y][x][z] = (layouts[layout][layoutOffset]>>x)&1;
				}
				layoutOffset++;
			}
		}
	}

	/**
	 * Shuffle the tiles.
	 */
	public final void shuffleTiles() {

		/* Values used on the stage. */
		int i=0;
		
		/* Collect used tiles. */
		for(int y=0; y<5; y++) {
			for(int z=0; z<12; z++) {
				for(int x=0; x<18; x++) {
					
					/* Build a standard array of used tiles that can be shuffled. */
					if(grid[y][x][z] > 0) shuffled[i++] = grid[y][x][z]-1;
				}
			}
		}

		assignTiles(shuffled,i,true);
		updateFreeTiles(true);
	}

	/**
	 * Update the free positions list.
	 * @param includeCurrentPosition Add the cursor current position to the free positions list when true. 
	 */
	private void updateFreeTiles(boolean includeCurrentPosition) {
		
		// Rebuilds positions[0..freeCount) from tiles that are uncovered and free on one side,
		// then moves the cursor to the nearest of them. It ends the game when none exist, or when
		// no free pair remains and no hint is left.
		int lastX = cursorX;
		int lastLayer = cursorLayer;
		int lastZ = cursorZ;
		
		/* Setup a new cursor position. */
		int nextX = 0;
		int nextLayer = 0;
		int nextZ = 0;
		int minimumDistance = 1000000;
		boolean found = false;

		/* Re-collect the free tiles. */
		boolean hasMatches = false;
		freeCount = 0;
		
		/* Get free positions. */
		for(int y=0; y<5; y++) {
			for(int x=0; x<18; x++) {
				for(int z=0; z<12; z++) {
					if(grid[y][x][z] > 0) {
						
						/* Skip tiles covered by a tile on the layer above. */
						if(y<4) {
							int nextY = y+1;
							boolean available = true;
							for(int yy=-1; yy<=1 && available; yy++) {
								for(int xx=-1; xx<=1 && available; xx++) {
									// A tile on the layer above within one cell in x or z overlaps
									// this one, so this tile stays covered. hasTile returns false
									// off the board, so no bounds tests are needed here.
									if(hasTile(x+xx,nextY,z+yy)) available = false;
								}
							}
							if(!available) continue;
						}
						
						boolean available = true;

						/* Can change the visible free tiles list. */
						if(includeCurrentPosition || x != lastX || y != lastLayer || z != lastZ) {
						
							/* Set the cursor to this position. */
							cursorX = x;
							cursorLayer = y;
							cursorZ = z;
	
							/* Can the tile be pick-up now. */
							available = isTileFree();
	
							/* Add valid positions to the selection. */
							if(available) {
								
								/* Add this new selectable position to the selectable list. */
								shuffled[freeCount] = grid[y][x][z];
								positions[freeCount][0] = x;
								positions[freeCount][1] = y;
								positions[freeCount][2] = z;
								
								/* Has other available tiles. */
								if(!hasMatches) {
									for(int i = freeCount-1; i>=0; i--) {
										if(shuffled[i] == shuffled[freeCount] ) {
											hasMatches = true;
											break;
										}
									}
								}
								
								/* Counted. */
								freeCount++;
								
								/* Set cursor position to the closest selection found. */
								int distanceX = x - lastX; 
								int distanceZ = z - lastZ; 
								// Layer is ignored, and ties keep the first tile scanned because
								// the test is strict.
								int distance = distanceX * distanceX + distanceZ * distanceZ;
								if( distance < minimumDistance) {
									minimumDistance = distance;
									nextX = x;
									nextZ = z;
									nextLayer = y;
									found = true;
								}
							}
						}
					}
				}
			}
		}
	
		/* Set the new cursor position to the closest position found. */
		if(found) {
			
			/* Select the closest position possible. */
			cursorX = nextX;
			cursorZ = nextZ;
			cursorLayer = nextLayer;
			
			/* Sort the list by row. */
			for(int i=0; i<freeCount; i++) {
				
				/* Move the tiles of a lower row to the top of the list. */
				for(int j=freeCount-1; j>i; j--) {
					if(positions[j][2] < positions[i][2]) {

						/* Swap the tile. */
						int swapx = positions[j][0];
						int swapLayer = positions[j][1];
						int swapz = positions[j][2];
						
						/* Move the top encounted tile to the bottom of the list. */
						positions[j][0] = positions[i][0];
						positions[j][1] = positions[i][1];
						positions[j][2] = positions[i][2];
						
						/* Move the lower tile position to the top of the list. */
						positions[i][0] = swapx;
						positions[i][1] = swapLayer;
						positions[i][2] = swapz;
					}
				}
			}
			
			/* Sort the list by column within a row. */
			for(int i=0; i<freeCount; i++) {
				
				/* Move the tiles of a lower column to the top of the list. */
				for(int j=freeCount-1; j>i; j--) {
					if(positions[j][0] < positions[i][0] && positions[j][2] == positions[i][2] ) {

						/* Swap the tile. */
						int swapx = positions[j][0];
						int swapLayer = positions[j][1];
						int swapz = positions[j][2];
						
						/* Move the top encounted tile to the bottom of the list. */
						positions[j][0] = positions[i][0];
						positions[j][1] = positions[i][1];
						positions[j][2] = positions[i][2];
						
						/* Move the lower tile position to the top of the list. */
						positions[i][0] = swapx;
						positions[i][1] = swapLayer;
						positions[i][2] = swapz;
					}
				}
			}
			
			/* Find the correct position. */
			for(int i=0; i<freeCount; i++) {
				if(positions[i][0] == cursorX && positions[i][1] == cursorLayer && positions[i][2] == cursorZ) {
					this.cursorIndex = i;
					break;
				}
			}
		}
		else {
			
			/* No remaining free tiles. */
			gameEnded = true;
		}
		/*
		 * The game ends once no free tiles have a pair and no hints are left.
		 */
		if(!hasMatches && !(getHints() > 0) ) {
			
			/* Game is over if no match is available. */
			hasMoves = false;
			gameEnded = true;
			
			/* Level cleared. */
			if(!this.matchAnimating) this.levelComplete = true;
		}
	}

	/**
	 * Check if the given position has a tile.
	 * @return True when a tile exists at the given position. 
	 */
	private boolean hasTile(int x, int y, int z) {
		boolean hasTile = false;
		
		/* Check board boundaries. */
		if(x < 0 || y < 0 || z < 0 || x >= 18 || y >= 5 || z >= 12) {
			hasTile = false;
		}
		else if(grid[y][x][z] > 0) {
			hasTile = true;
		}
		
		return hasTile;
	}

	/**
	 * Assign tile values to the board grid.
	 * @param values Array of tile values.
	 * @param numTiles The number of values in the array.
	 * @param shuffle Set to true if the array must be randomized.
	 */
	public final void assignTiles(final int [] values, int numTiles, boolean shuffle) {
		
		/* Shuffle the board limited to the number of tiles to be used.  */
		if(shuffle) {
			// Shuffles the caller's array in place, so the deck order carries into the next level;
			// with shuffle false the last order is reused.
			for(int i=0; i<numTiles; i++) {
				int swap = RandomSource.nextInRange(0,numTiles-1);
				int hold = values[i]; 
				values[i] = values[swap]; 
				values[swap] = hold;
			}
		}
		
		/* Store the new tile. */
		int valueOffset = 0;
		for(int y=0; y<5; y++) {
			for(int x=0; x<18; x++) {
				for(int z=0; z<12; z++) {
					// Adds 1 so face 0 stays distinct from an empty cell. A layout with more cells
					// than the array holds throws ArrayIndexOutOfBoundsException.
					if(grid[y][x][z] > 0) grid[y][x][z] = values[valueOffset++]+1;
				}
			}
		}
		
		/* Number of tiles. */
		tileCount = valueOffset;
	}

	/**
	 * Check: if the selected tile is free in an horizontal axis.
	 * @return True if the selected tile is free. 
	 */
	private boolean isTileFree() {
		boolean leftFree = true;
		boolean rightFree = true;

		/* Check the neighbours on the same layer. */
		if(cursorX > 0 && cursorX < 17) {
			for(int z=-1; z<=1; z++) {
				
				/* Find free space to either the left or to the right of the tile. */
				if(hasTile(cursorX-2,cursorLayer,cursorZ+z)) leftFree = false;
				if(hasTile(cursorX+2,cursorLayer,cursorZ+z)) rightFree = false;
			}
		}
		
		/* Check valid cursor horizontal spaces. */
		return (!leftFree && !rightFree) ? false : true;
	}
	
	/**
	 * Display the board.
	 */
	public final void paintBoard() {
		
		/* Board items. */
		int tileId = 0;
		
		/* Display the valid tiles. */
		for(int y=0; y<5; y++) {
			// Layers are drawn bottom first, so higher tiles cover lower ones.
			for(int x=0; x<18; x++) {
				for(int z=0; z<12; z++) {

					/* Has a tile here. */
					if(grid[y][x][z] > 0) {

						/* Adjust position for grid display. */
						int offsetX = (x*tileWidth)>>1;
						int offsetZ = (z*tileHeight)>>1;

						/* Adjust layer display offset. */
						offsetX = offsetX-(y<<1);
						offsetZ = offsetZ-(y<<1);

						/* Only free tiles are shown until revealed. */
						if(!revealed) {
							
							boolean available=false;

							/* Is this a free tile. */
							for(int i=0; i<freeCount;  i++) {
								if(positions[i][0] == x && positions[i][1] == y && positions[i][2] == z) {
									available=true;
									break;
								}
							}
							
							if(available) {
								ImageBank.drawImage(tileImages[grid[y][x][z]-1], originX+offsetX, originY+offsetZ);
							}
							else {
								ImageBank.drawImage(noTileImage, originX+offsetX, originY+offsetZ);
							}
						}
						else {
							ImageBank.drawImage(tileImages[grid[y][x][z]-1], originX+offsetX, originY+offsetZ);
						}
					}
				}
				
				/* Highlight the selected tile on its layer. */
				if(!matchAnimating && selLayer == y) {
					// Runs after every column of the selected layer, so the hint lands over the
					// columns already drawn and under later ones.
					paintHint();
				}
			}
			
			/* Draw the cursor on its layer. */
			if(cursorLayer == y) {
				// Drawn after the whole layer, so tiles on higher layers cover the cursor.
				paintSelection();
			}
		}
		
		/* Match animation in progress. */
		if(matchAnimating) {
			
			/* Slide the tiles down. */
			matchAY = (matchAY <= GameCanvas.getScreenHeight()) ? matchAY+slideStep : matchAY;
			matchBY = (matchBY <= GameCanvas.getScreenHeight()) ? matchBY+slideStep : matchBY;
			
			/* Display the sliding tiles. */
			ImageBank.drawImage(tileImages[matchTileA], originX+matchAX, originY+matchAY);
			ImageBank.drawImage(tileImages[matchTileB], originX+matchBX, originY+matchBY);
			
			/* Both tiles off screen? */
			if(matchAY >= GameCanvas.getScreenHeight() && matchBY >= GameCanvas.getScreenHeight()) {
				matchAnimating = false;
				// tileCount drops only here, after the slide; handleKey allows for the pair still
				// being counted.
				tileCount = tileCount - 2;

				/* Disable hint and selection state. */
				selX = -1;
				selLayer = -1;
				selZ = -1;
				sel2X = -1;
				sel2Layer = -1;
				sel2Z = -1;
				
				/* Clear Level? */
				if(tileCount >= 0 && !hasMoves) {
					levelComplete = true;
				}
			}
		}
	}

	/**
	 * Highlight the current selection.
	 */
	public final void paintHint() {
		int offsetX = selX * (tileWidth / 2);
		int offsetZ = selZ * (tileHeight / 2);
		offsetX = offsetX-(selLayer<<1);
		offsetZ = offsetZ-(selLayer<<1);
		// The hint image sits 2 px above and left of the tile's corner.
		ImageBank.drawImage(hintImage, originX+offsetX-2, originY+offsetZ-2);
	}
	
	/**
	 * Highlight the current cursor position.
	 */
	public final void paintSelection() {
		
		/* No selection. */
		if(gameEnded) return;
		
		/* Adjust position for grid display. */
		int offsetX = cursorX*tileWidth/2;
		int offsetZ = cursorZ*tileHeight/2;

		/* Adjust layer display offset. */
		offsetX = offsetX-(cursorLayer<<1);
		offsetZ = offsetZ-(cursorLayer<<1);

		/* Calculate the offset of the special cursor. */
		int centerX = originX+offsetX-(ImageBank.getImageWidth(cursorImage)-ImageBank.getImageWidth(selectImage))/2;
		int centerY = originY+offsetZ-(ImageBank.getImageHeight(cursorImage)-ImageBank.getImageHeight(selectImage))/2;

		/* Cursor blink. */
		blinkPhase = (blinkPhase+1)%8;
		ImageBank.drawImage((blinkPhase<=3)? cursorImage : cursorImageAlt, centerX+1, centerY+1);
		
		/* Display effect. */
		if(effectTimer != 0) {
			// Counts paints of the cursor, so the 12 set by startHighlight lasts 12 such paints.
			effectTimer--;
			int offsetSelectX = centerX+(ImageBank.getImageWidth(cursorImage)/2)-(ImageBank.getImageWidth(selectImage)/2);
			int offsetSelectZ = centerY+(ImageBank.getImageHeight(cursorImage)/2)-(ImageBank.getImageHeight(selectImage)/2);
			if(showHighlight) {
				ImageBank.drawImage(selectImage, offsetSelectX+1, offsetSelectZ+1);
			}
			else if(showWarning) {
				ImageBank.drawImage(warnImage, offsetSelectX+1, offsetSelectZ+1);
			}
		}
	}

	/**
	 * Display arrows around the cursor to draw attention to the selected tile.
	 * @param arrowTop Image to display near the top of the tile.
	 * @param arrowBottom Image to display near the bottom of the tile.
	 * @param arrowLeft Image to display to the left of the tile.
	 * @param arrowRight Image to display to the right of the tile.
	 */
	public final void paintHintArrows(int arrowTop, int arrowBottom, int arrowLeft, int arrowRight) {
		
		/* Adjust position for grid display. */
		int offsetX = cursorX*tileWidth/2;
		int offsetZ = cursorZ*tileHeight/2;

		/* Adjust layer display offset. */
		offsetX = offsetX-(cursorLayer<<1);
		offsetZ = offsetZ-(cursorLayer<<1);

		/* Calculate the offset of the special cursor. */
		int centerX = originX+offsetX-(ImageBank.getImageWidth(cursorImage)-ImageBank.getImageWidth(selectImage))/2;
		int centerY = originY+offsetZ-(ImageBank.getImageHeight(cursorImage)-ImageBank.getImageHeight(selectImage))/2;

		int centerWidth = ImageBank.getImageWidth(cursorImage);
		
		int arrowLeftHeight = ImageBank.getImageHeight(arrowLeft);
		
		int arrowOffsetX = centerX+(ImageBank.getImageWidth(cursorImage)/2)-(ImageBank.getImageWidth(arrowTop)/2);
		// Both side arrows are centred using the left arrow's height.
		int arrowOffsetY = centerY+(ImageBank.getImageHeight(cursorImage)/2)-(arrowLeftHeight/2);

		ImageBank.drawImage(arrowTop, arrowOffsetX+1, centerY-ImageBank.getImageHeight(arrowTop)+1);
		ImageBank.drawImage(arrowBottom, arrowOffsetX+1, centerY+ImageBank.getImageHeight(cursorImage)+1);
		ImageBank.drawImage(arrowLeft, centerX-ImageBank.getImageWidth(arrowLeft)+1, arrowOffsetY+1);
		ImageBank.drawImage(arrowRight, centerX+centerWidth+1, arrowOffsetY+1);
	}

	/**
	 * Get the score when the level is cleared.
	 * @return Player score.
	 */
	public final int getScore() {
		return score;
	}

	/**
	 * Add the provided score points to the player total.
	 */
	public final void addScore(int collectedScore) {
		score += collectedScore;
	}

	/**
	 * Subtract the provided score points to the player total.
	 */
	public final void deductScore(int collectedScore) {
		score -= collectedScore;
		// The score never drops below 0.
		score = (score<0)?0:score;
	}

	/**
	 * Highlight the current selected position for one second.
	 */
	public final void startHighlight() {
		effectTimer = 1 * GameCanvas.getTicksPerSecond();
		showHighlight = true;
		showWarning = false;
	}
	
	/**
	 * Warn the player the selected position cannot be pick up.
	 */
	public final void startWarning() {
		effectTimer = 1 * GameCanvas.getTicksPerSecond();
		showHighlight = false;
		showWarning = true;
	}
	
	public final void endGame() {
		gameEnded = true;
	}
	
	/**
	 * Event listener.
	 * @param event Key event to handle while the player plays the game.
	 * @return Always 0.
	 */
	public final int handleKey(int event) {
		
		/* Game timer. */
		if(timerRunning) {
			// Timers advance once per call, even without a key. The score treats sinceMove/12 as
			// seconds, which holds when this is called once per tick. A running timer has no lower
			// bound here.
			timer--;
		}
		else {
			// Counting up stops at 5999*12 = 71988.
			timer = (timer >= 5999 * GameCanvas.getTicksPerSecond()) ? timer : timer+1;
		}
		sinceMove = (sinceMove >= 5999 * GameCanvas.getTicksPerSecond()) ? sinceMove : sinceMove+1;
		
		/* Game running. */
		if(!gameEnded) {

			/* Which action */
			switch(event) {

				case 2:
				case 11:
					/* Hide effect. */
					this.effectTimer = 0;
					this.showHighlight = false;

					/* Move the cursor up. */
					int target = cursorZ;
					int distance = 100000;
					int best = cursorIndex;
					boolean hasMin = false;
					for(int i=cursorIndex-1; i>=0; i--) {
						// Indices below cursorIndex hold earlier rows. The first one with a
						// smaller z fixes the target row, the nearest entry in that row wins, and
						// the scan stops at the row beyond it. With no row above, the cursor stays
						// put.
						if(!hasMin && positions[i][2] < target) {
							hasMin = true;
							target = positions[i][2];
						}

						/* Only look within the next row up. */
						if(hasMin) {
							if(positions[i][2] < target) {
								break;
							}
							else {
								int distX = positions[i][0] - cursorX;
								int distZ = positions[i][2] - cursorZ;
	
								/* Select the closest tile. */
								int d = distX*distX + distZ*distZ;
								if(d < distance) {
									distance = d;
									best = i;
								}
							}
						}
					}
					
					/* Select the closest tile. */
					cursorIndex = best;
					cursorX = positions[cursorIndex][0];
					cursorLayer = positions[cursorIndex][1];
					cursorZ = positions[cursorIndex][2];
					break;

				case 4:
				case 13:
					// Steps back one index, crossing into the previous row's last tile, and stops
					// at 0.
					cursorIndex = ((cursorIndex-1)<0) ? 0 : cursorIndex-1;
					cursorX = positions[cursorIndex][0];
					cursorLayer = positions[cursorIndex][1];
					cursorZ = positions[cursorIndex][2];
					
					/* Hide effect. */
					this.effectTimer = 0;
					this.showHighlight = false;
					break;
				
				case 5:
				case 17:
					// Ignored while a pair slides off, so the match fields are not overwritten
					// before paintBoard uses them.
					if(!matchAnimating) {
						/* The cursor tile exists and is free. */
						if(hasTile(cursorX,cursorLayer,cursorZ) && isTileFree()) {
							
							/* Start selecting the current tile. */
							if(selX == -1 && selLayer == -1 && selZ == -1) {
								
								/* Set a marker to the position. */
								selX = cursorX;
								selLayer = cursorLayer;
								selZ = cursorZ;
								
								/* Indicate, position been selected. */
								startHighlight();
							}
							/* Unselect the current tile. */
							else if(selX == cursorX && selLayer == cursorLayer && selZ == cursorZ) {

								/* UnSet the marker. */
								selX = -1;
								selLayer = -1;
								selZ = -1;
							}
							/* For a new selection. */
							else {

								/* Check-if any match. */
								if(grid[selLayer][selX][selZ] == grid[cursorLayer][cursorX][cursorZ]) {

									/* Store the second selected item. */
									sel2X = cursorX;
									sel2Layer = cursorLayer;
									sel2Z = cursorZ;
									
									/* Clear the selected tiles. */
									matchAnimating = true;
									
									/* Tiles to clear. */
									matchTileA = grid[selLayer][selX][selZ]-1;
									matchTileB = grid[sel2Layer][sel2X][sel2Z]-1;

									/* TileA position to be cleared. */
									matchAX = (selX*tileWidth)>>1;
									matchAY = (selZ*tileHeight)>>1;

									/* Give layer offset. */
									matchAX = matchAX-(selLayer<<1);
									matchAY = matchAY-(selLayer<<1);
									
									/* TileB position to be cleared. */
									matchBX = (sel2X*tileWidth)>>1;
									matchBY = (sel2Z*tileHeight)>>1;

									/* Give layer offset. */
									matchBX = matchBX-(sel2Layer<<1);
									matchBY = matchBY-(sel2Layer<<1);
									
									/* Unset both tiles. */
									grid[selLayer][selX][selZ] = 0;
									// Cleared now so updateFreeTiles sees the gap, though
									// tileCount still counts the pair until the slide ends.
									grid[cursorLayer][cursorX][cursorZ] = 0;
									
									/* Provide points to the player. */
									if (sinceMove < 160*GameCanvas.getTicksPerSecond()) {
										score += (180 - sinceMove/GameCanvas.getTicksPerSecond()) * 11;
									}
									else {
										score += 220;
									}

									/* If this is a Joker. */
									if(matchTileA == 0 && matchTileB == 0) {
										revealed = !revealed;
										this.jokerMusic.play();
									}
									else {
										this.clearMusic.play();
									}

									/* Update free selection. */
									if(tileCount-2 > 0) {
										updateFreeTiles(false);
									}
									else {
										
										/* Game is over, no more tiles available. */
										this.hasMoves = false;
										gameEnded = true;
									}
								}
								/* Tiles don't match. */
								else {
									// A mismatch drops both selections without a warning or sound.
									selX = -1;
									selLayer = -1;
									selZ = -1;
									
									/* Reset the second tile. */
									sel2X = -1;
									sel2Layer = -1;
									sel2Z = -1;
								}
							}
						}
						/* If the selected tile cannot be in a selection. */
						else {
							selX = -1;
							selLayer = -1;
							selZ = -1;
							
							/* Reset the second tile. */
							sel2X = -1;
							sel2Layer = -1;
							sel2Z = -1;

							/* Play sound on invalid tile selection. */
							if(hasTile(cursorX,cursorLayer,cursorZ)) {
								startWarning();
								
								this.noTileMusic.play();
							}
						}
					}
					break;
					
				case 8:
				case 12:

					/* Hide effect. */
					this.effectTimer = 0;
					this.showHighlight = false;

					/* Move the cursor down. */
					target = cursorZ;
					distance = 100000;
					best = cursorIndex;
					hasMin = false;
					// Mirrors the up search over later indices.
					for(int i=cursorIndex+1; i<freeCount; i++) {
						if(!hasMin && positions[i][2] > target) {
							hasMin = true;
							target = positions[i][2];
						}

						/* Only look within the next row down. */
						if(hasMin) {
							if(positions[i][2] > target) {
								break;
							}
							else {
								int distX = positions[i][0] - cursorX;
								int distZ = positions[i][2] - cursorZ;
	
								/* Select the closest tile. */
								int d = distX*distX + distZ*distZ;
								if(d < distance) {
									distance = d;
									best = i;
								}
							}
						}
					}

					/* Select the closest tile. */
					cursorIndex = best;
					cursorX = positions[cursorIndex][0];
					cursorLayer = positions[cursorIndex][1];
					cursorZ = positions[cursorIndex][2];
					break;

				case 6:
				case 14:

					// Clamped at the last free tile.
					cursorIndex = ((cursorIndex+1)>=freeCount) ? freeCount-1 : cursorIndex+1;
					cursorX = positions[cursorIndex][0];
					cursorLayer = positions[cursorIndex][1];
					cursorZ = positions[cursorIndex][2];

					/* Hide effect. */
					effectTimer = 0;
					showHighlight = false;
					break;
			}
		}

		/* Consume event. */
		return 0;
	}
	
}
