package com.valdevel.xmas;

import android.content.SharedPreferences;

import java.util.ArrayList;

public class Board {
	
	private float W,H; //board width and height
	private int START = 100, STOP = 101, BLOCK = 102, PATH = 103, EMPTY = 0;
	private int N = 8; //length (number in row)
	private int COUNT_IN_LINE = 4; //minimum number of same objects in a line
	
	private int [][] cells = new int[N][N]; //main play board
	private int [][] cells2 = new int[N][N]; //Undo memory
	private int [][] maze = new int[N][N];

	//constructor
	Board (int aN) {
		N = aN;
		cells = new int[N][N]; //sized to the given N
		cells2 = new int[N][N];
		maze = new int[N][N];
	}
	
	//sets screen size to be used later in pixel-cell transformations
	public void setScreenSize (float w, float h) {
		W = w; H = h;
	}
	
	//get object in board cell by given its number
	public int getObject (int num) {		
		if (num >= N*N || num < 0) return EMPTY;
		int[] res = convertNumToCoords (num);
		return cells[res[0]][res[1]];
	}
	
	//put an object to board by given its number
	public boolean addObject (int num, int obj) {
		int[] xy = convertNumToCoords (num);
		cells[xy[0]][xy[1]] = obj;
		return true;
	}
	 
	//moves object from one cell to the other
	public void moveObject (int fromNum, int toNum) {
		int[] xy = convertNumToCoords (fromNum);
		int[] toXY = convertNumToCoords (toNum);
		
		cells[toXY[0]][toXY[1]] = cells[xy[0]][xy[1]];
		cells[xy[0]][xy[1]] = EMPTY;
	}
	
	//removes object from board
	public void removeObject (int num) {
		int[] xy = convertNumToCoords (num);
		cells[xy[0]][xy[1]] = EMPTY;
	}
	
//check if the path between two cells is unblocked
	public boolean isValidPath (int num1, int num2) {
		if (num1 >= N*N || num1 < 0 || num2 >= N*N || num2 < 0) return false;
		int[] xy = convertNumToCoords (num1);
		int[] toXY = convertNumToCoords (num2);
		int i1,j1,i2,j2;
		i1 = xy[0];
		j1 = xy[1];
		i2 = toXY[0];
		j2 = toXY[1];
		//copy array
		for (int i=0; i<N; i++) {
			for (int j=0; j<N; j++) {
				// The search writes PATH and BLOCK marks, so it works on a copy and leaves the
				// play board untouched.
				maze[i][j] = cells[i][j];
			}
		}
		//prepare array
			maze[i1][j1] = START; //begin search
			maze[i2][j2] = STOP; //search stop
			//recursive traverse
			return find_path (i1, j1);
	}
//move from a given cell to a target cell in recursive way
		private boolean find_path (int i, int j) {
			boolean result = true;
			if(i < 0 || i > N-1 || j < 0 || j > N-1) return false; //boarders reached, path is NOT found
			if(maze[i][j] == STOP)	return true; //path is found, return true
				// Only EMPTY or START cells are entered. Pieces, PATH and BLOCK cells stop the
				// search, so each cell is visited at most once and the recursion ends.
				if(maze[i][j] == EMPTY || maze[i][j] == START){ //traverse only empty or starting cells
					maze[i][j] = PATH; // mark this cell that it is the part of the solution path
					// Because of short-circuit &&, the search stops at the first direction that
					// reaches STOP.
					if(!find_path(i,j-1) && !find_path(i+1,j) &&											
					   !find_path(i,j+1) && !find_path(i-1,j)) //call recursive function for search from new (i,j) cell
					{
						// A dead end stays BLOCK so later branches do not explore it again.
						maze[i][j] = BLOCK; //it is dead cell
						result = false; //we didn't find path from current cell.
					}
				}
			else result = false; //path is not found.
			return result;
		}

	//converts cell long number to cell coords
	private int[] convertNumToCoords (int num) {
		int[] res = new int[2];
		// Cells are numbered row by row, so num % N is the column (x) and num / N is the row (y).
		// For example, with N = 8, cell 19 is x = 3, y = 2, and convertCoordsToNum(3, 2) gives
		// 8*2+3 = 19 back.
		res[0] = num % N;
		res[1] = num / N;
		return res;
	}
	
	//converts cell coords to long number
	public int convertCoordsToNum (int x, int y) {
		return N * y + x;
	}
	
	//converts screen location to cell number (in long format)
	public int convertScreenToCell (float x, float y) {
		// A point off the board yields N*N, one past the last cell, which getObject treats as
		// EMPTY and isValidPath rejects.
		if (x >= W || y >= H || x < 0 || y < 0) return N*N;
		// Scales the pixel to a column. For example, W = 480, N = 8 and x = 130 give 8*130/480 =
		// 2.16, so column 2.
		int x0=(int)(N * x / W); //get number of the cell at the given screen position 
		int y0=(int)(N * y / H);
		return convertCoordsToNum (x0, y0); //convert coordinates to cell number
	}
	
	//converts cell number (in long format) to screen location (float x,y)
	public float[] convertCellToScreen (int num) {
		int[] xy = convertNumToCoords (num);
		int x = xy[0];
		int y = xy[1];
		return new float[] {x * (W/N), y * (H/N)}; //coordinates of top left point
	}
	
//finds neighbours by a given board cell - starting cell must be busy, other cells must be in one line same colors
	public ArrayList<Integer> getNeighbours (int number) {
		int[] result = convertNumToCoords (number);
		int res1 = 0;
		int x = result[0];
		int y = result[1];
		int target = cells[x][y];
		// An empty start cell gives an empty list.
		if (target==EMPTY) return (new ArrayList<Integer>()); //the starting cell must be non empty
		int nColoredCells = 0;
		ArrayList<Integer> neighbours = new ArrayList<Integer>();
		ArrayList<Integer> list = new ArrayList<Integer>();
		int j=0;
		for (int k=0; k<4; k++)	{ //0 - horisontal, 1 - vertical, 2 - one, 3 - second diagonal
			nColoredCells = 0;
			// i starts at -N so the diagonal cases can reach cells before (x,y). Rows and columns
			// simply skip negative i.
			for (int i=-N; i<N; i++) {
				switch (k) {
				case 0: if (i>=0) { res1=cells[i][y]; j=N*y+i;} else continue; break;
				case 1: if (i>=0) { res1=cells[x][i]; j=N*i+x;} else continue; break;
				case 2: if (x+i>=0 && x+i<N && y+i>=0 && y+i<N) { res1=cells[x+i][y+i]; j=N*(y+i)+x+i;} else continue; break;
				case 3: if (x-i>=0 && x-i<N && y+i>=0 && y+i<N) { res1=cells[x-i][y+i]; j=N*(y+i)+x-i;} else continue; break;
				}
				// Counts consecutive cells matching the target. A mismatch after at least
				// COUNT_IN_LINE matches ends the scan and keeps that run; otherwise the run is
				// dropped.
				if (res1 == target) {
					neighbours.add(j);	//neighbours
					nColoredCells ++;
				}
				else {
					if (nColoredCells >= COUNT_IN_LINE) break;
					nColoredCells = 0;
					neighbours.clear();
				}
			}
			// This also catches a run that reaches the end of the line without a mismatch.
			if (nColoredCells >= COUNT_IN_LINE) list.addAll(neighbours);
			neighbours.clear();
		}
		//return finally collected data
		return list;	

	}

	//get empty cells if found
	public ArrayList<Integer> getFreeCells () {
		ArrayList<Integer> res = new ArrayList<Integer>();
		for (int i=0; i<N; i++) {
			for (int j=0; j<N; j++) {
				if (cells[i][j] == EMPTY) {
					// i is used as x here, matching cells[x][y] everywhere else.
					res.add(convertCoordsToNum(i,j)); //add number of the cell
				}
			}
		}
		return res;
	}
	
	//clear cells
	public void clear() {
		for (int i=0; i<N; i++) {
			for (int j=0; j<N; j++) {
				cells[i][j] = EMPTY;
				cells2[i][j] = EMPTY;
			}
		}
	}
	
	/**
	 * Returns the live array, so writes by the caller change the board.
	 */
	public int[][] getBoard() {
		return cells;
	}

	//remember current undo
	public void remember() {
		// Only one snapshot is kept, so undo restores just the latest remembered state.
		for (int i=0; i<N; i++) {
			for (int j=0; j<N; j++) 
				cells2[i][j] = cells[i][j];
		}
	}
	
	//undo to the previous remebered state
	public void undo() {
		for (int i=0; i<N; i++) {
			for (int j=0; j<N; j++) 
				cells[i][j] = cells2[i][j];
		}
	}
	
	//saves game state to shared preferences
	public void save (SharedPreferences mPrefs) {
		String str1 = "";
		String str2 = "";
		for (int i=0; i<N; i++) {
			for (int j=0; j<N; j++) {		
				// Each cell is written as its decimal digits, while load reads one character per
				// cell and subtracts '0' (48). Stored values must therefore stay in 0..9.
				str1 = str1 + String.valueOf(cells[i][j]);
				str2 = str2 + String.valueOf(cells2[i][j]);
			}
		}
		mPrefs.edit().putString("cells", str1).commit();
		mPrefs.edit().putString("cells2", str2).commit();
	}
	
	//loads game state from shared preferences
	public void load (SharedPreferences mPrefs) {
		String str1 = mPrefs.getString("cells", "");
		String str2 = mPrefs.getString("cells2", "");
		for (int i=0; i<N; i++) {
			for (int j=0; j<N; j++) {		
				cells[i][j] = str1.getBytes()[N*i+j] - 48;
				cells2[i][j] = str2.getBytes()[N*i+j] - 48;
			}
		}
	}
}
