package com.valdevel.xmas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The board rules that the jobs rest on: paths, lines, save and load, undo. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

	private static Board board(int type, int... cells) {
		Board board = new Board(8);
		for (int cell : cells) {
			board.addObject(cell, type);
		}
		return board;
	}

	private static List<Integer> line(Board board, int num) {
		return List.copyOf(new TreeSet<>(board.getNeighbours(num)));
	}

	@Test
	public void pathSearch() {
		Board board = board(2, 4, 12, 20, 28, 36, 44, 52); // a wall at x = 4 with a gap at the bottom
		board.addObject(0, 1);
		assertTrue(board.isValidPath(0, 7)); // open, round the wall
		assertTrue(board.isValidPath(0, 1)); // next to each other
		board.addObject(60, 2);
		assertFalse(board.isValidPath(0, 7)); // walled off
		assertEquals(1, board.getObject(0)); // the search leaves the board as it was
		assertEquals(0, board.getObject(7));
		board.setScreenSize(256, 256);
		assertFalse(board.isValidPath(0, board.convertScreenToCell(300, 10))); // off the board
		assertFalse(board.isValidPath(-1, 7));
		Board ten = new Board(10); // a larger board holds all its cells
		ten.addObject(99, 1);
		assertTrue(ten.isValidPath(99, 0));
	}

	@Test
	public void linesOfFourOrMore() {
		assertEquals(List.of(28, 29, 30, 31), line(board(1, 28, 29, 30, 31), 29)); // a row to the edge
		assertEquals(List.of(3, 11, 19, 27, 35), line(board(1, 3, 11, 19, 27, 35), 35)); // a column
		assertEquals(List.of(9, 18, 27, 36), line(board(1, 9, 18, 27, 36), 9)); // a diagonal
		assertEquals(List.of(7, 14, 21, 28), line(board(1, 7, 14, 21, 28), 21)); // the other diagonal
		Board three = board(1, 24, 25, 26, 28);
		three.addObject(27, 2);
		assertEquals(List.of(), line(three, 26)); // a run of three
		assertEquals(List.of(), line(three, 20)); // an empty cell
	}

	@Test
	public void saveLoadAndUndo() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("board", Context.MODE_PRIVATE);
		Board board = board(3, 5, 6);
		board.remember();
		board.moveObject(5, 40);
		board.addObject(41, 7);
		board.save(prefs);
		Board loaded = new Board(8);
		loaded.load(prefs);
		assertEquals(61, loaded.getFreeCells().size());
		assertEquals(3, loaded.getObject(40));
		assertEquals(7, loaded.getObject(41));
		assertEquals(0, loaded.getObject(5));
		loaded.undo();
		assertEquals(3, loaded.getObject(5));
		assertEquals(0, loaded.getObject(40));
		assertEquals(0, loaded.getObject(41));
		assertEquals(3, loaded.getObject(6));
	}
}
