/*
 * Holds a song's notes, the earliest start and latest end, and a playback cursor play_index.
 * add_note inserts by start time. Inserting or removing a note before the cursor moves it by one,
 * so it keeps pointing at the same note.
 */
package com.soltalio.mp.score;

import java.util.ArrayList;

public class MusicScore {
	private static final String TAG = "MP.MusicScore";
	public ArrayList< Note > list = new ArrayList<Note>();
	public float end_note_time;
	public float first_note_time;
	public int play_index = 0;
	
	public float get_duration(){
		return end_note_time - first_note_time;
	}
	
	public void update_ends_time(){
		// -1 means "not set yet", so the first note sets both bounds; an empty list leaves both at
		// -1 and a duration of 0.
		end_note_time = -1;
		first_note_time = -1;
		for( Note d : list ){
			if( first_note_time == -1 || d.playStart < first_note_time )
				first_note_time = d.playStart;
			if( end_note_time == -1 || d.playEnd > end_note_time )
				end_note_time = d.playEnd;
		}
	}
	
	/**
	 * Widens the bounds to cover t1..t2 without rescanning; it never narrows them.
	 */
	public void update_ends_time( float t1, float t2 ) {
		if( t1 < first_note_time ) first_note_time = t1;
		if( t2 > end_note_time   ) end_note_time   = t2;
	}
	
	/**
	 * Notes are matched by start time, pitch and instrument id, not by identity; only the first
	 * match is replaced, and no match changes nothing.
	 */
	public void update_note( Note onote, Note updated_note ) {
		int i = 0;
		for( Note n : list ){
			if( onote.playStart == n.playStart && 
				onote.pitch     == n.pitch     &&
				onote.inst_id   == n.inst_id ){
				list.set( i, updated_note );
				break;
			}
			i++;
		}

	}
	
	/**
	 * Inserts after every note with an equal or earlier start, so notes with the same start keep
	 * insertion order; e.g. starts [0,1,1,2] plus a new 1 puts it at index 3.
	 */
	public void add_note( Note newnote ) {
		int i=0;
		for( Note n : list ) {
			if( newnote.playStart < n.playStart ) break;
			i++;
		}
		list.add( i, newnote );
		play_index = ( play_index > i ) ? play_index+1 : play_index;
	}
	
	public void remove_note( Note rmnote ) {
		int i=0;
		for( Note n : list ) {
			if( rmnote.playStart == n.playStart &&
				rmnote.pitch     == n.pitch     &&
				rmnote.inst_id   == n.inst_id ) {

			// Breaking right after the removal stops the for-each from continuing over the list it
			// just changed.
			list.remove(n);
				play_index = ( play_index > i ) ? play_index-1 : play_index;
				break;
			}
			i++;
		}
	}
	/**
	 * Matches on color_id.
	 */
	public boolean has_instrument( int color_id ){
		for( Note n : list )
			if( n.color_id == color_id )
				return true;
		return false;
	}
}
