/*
 * Holds a painted music score as per-instrument velocity grids, where a column is a time step and
 * a row is a scale step, plus per-cell cut flags that split neighbouring cells into separate
 * notes, and a second "stored" pair of grids used as a mask for templates and game mode. The
 * editing calls (add_grid, cut_grid, erase_grid, erase_note) change the grids, can send a text
 * command through main.network_manager, patch the live MusicScore in notes while the sequencer
 * plays, and queue a GridJob covering the affected run. Rows become pitches through per-mode scale
 * tables that regenerate_scales builds from note_shift and height, and key_shift is added at
 * lookup. Scores are read from and written to JSON whose note_list is a concatenation of
 * fixed-length encoded notes, and can also be read from comma-separated lines. setup must run
 * before any method that reaches main; the constructor and clear(true) do not reach it.
 */
package com.soltalio.mp.score;

import android.graphics.Point;
import android.util.JsonWriter;
import android.util.Log;

import com.soltalio.mp.activity.MainActivity;
import com.soltalio.mp.synthesizer.Instrument;
import com.soltalio.mp.ui.GridJob;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaintScore {
    private static final String TAG = "MyMP.Canvas.PaintScore";

    private MainActivity main;

    private boolean debug = false;

    /**
     * Set by set_tempo to 30 / bpm, e.g. 0.25 at 120 bpm.
     */
    public float grid_tdiv;
    /**
     * Column count of the grids; every run scan in the edit methods uses it as the right bound.
     */
    public int width;
    public int height;
    public int n_ins;
    public int[][][] note_map;  // Velocity per [instrument][x][y]; 0 means empty
    /**
     * A true flag at [k][x][y] ends the note at column x, so column x + 1 starts a new note even
     * if it holds a velocity; init_notes and the run scans stop there.
     */
    public boolean[][][] cut;  // Keep a flag for each cut.
    /**
     * Filled by to_game_mode, load_template and shrink_score; is_grid_masked, fill_note and
     * is_on_same_note read it as the mask of where notes belong.
     */
    public int[][][] note_map_stored;  // Stored copy of note_map; 0 means empty
    public boolean[][][] cut_stored;
    public int n_grid_pb;  // Grids per bar
    /**
     * Always derived as width / n_grid_pb, e.g. 128 columns at 8 per bar give 16 bars.
     */
    public int n_bar;
    /**
     * Columns per page; load_from_json defaults it to 64 when absent or zero, halves it in
     * portrait and caps it at width.
     */
    public int page_width;
    private int default_width;
    private int default_height;
    private int default_n_grid_pb;
    private int default_page_width;
    public int pos;
    /**
     * note_list text as last read by load_from_json; is_edited compares it with a fresh encoding.
     */
    public String note_string;
    /**
     * Toolbar tempo recorded right after load_from_json, compared by is_edited with the current
     * tempo.
     */
    private float tempo_r_load;
    /**
     * Playable note list built by init_notes and patched in place by the update_notes_ methods
     * while the sequencer plays.
     */
    public MusicScore notes;

    /**
     * Set by load_from_json when a template was parsed into the stored grids.
     */
    public boolean has_loaded_mask;
    /**
     * When true, get_filename always generates a new name instead of reusing filename.
     */
    public boolean is_original_template;

    public String style;
    public String template_id;
    public String template_file;
    public String song_id;

    public String title;
    public String translated_title;
    public String share_title;
    public String cover_title;
    public String cover_desc;

    public String filename;
    public String creator;
    public String platform;
    public String description;
    public String date;
    /**
     * Note encoding format read by load_from_json; is_blank and is_edited pass it to
     * encode_base64_string, so it must be set before either is called.
     */
    public String format;

    public String cover_id;

    public String next_filename;

    /**
     * Ordinals are saved as "scale" in JSON, read back with ScaleMode.values(), and used to index
     * get_scale_name and get_basic_scale, so the order of constants must stay fixed.
     */
    public enum ScaleMode {
        Major,
        Minor,
        Chinese, // E.g. pentatonic
        Japanese, // E.g. pentatonic
        Blue,
        Chromatic,
        Jazz,
        Custom
    }

    /**
     * Semitones added to every mapped row pitch; change_key_shift keeps single steps within -12 to
     * 12.
     */
    public int key_shift;
    /**
     * Offset in scale steps applied when the per-row tables are built; set_mode and
     * change_note_shift keep it within plus or minus the basic scale length.
     */
    public int note_shift;

    public ScaleMode mode = ScaleMode.Major;

    /**
     * Semitone offsets of one octave of each scale from its root, filled in generate_scales.
     */
    private int[] basic_major_scale;
    private int[] basic_minor_scale;
    private int[] basic_chinese_scale;
    private int[] basic_japanese_scale;
    private int[] basic_blue_scale;
    private int[] basic_chromatic_scale;
    private int[] basic_jazz_scale;
    /**
     * Absolute pitch per row, index 0 being the bottom row; filled from JSON, load_from_midi or
     * shrink_score.
     */
    private ArrayList<Integer> custom_scale;

    /**
     * One entry per row, index 0 for the bottom row, holding a semitone offset to which map_scale
     * adds a base.
     */
    private ArrayList<Integer> major_scale;
    private ArrayList<Integer> minor_scale;
    private ArrayList<Integer> chinese_scale;
    private ArrayList<Integer> japanese_scale;
    private ArrayList<Integer> blue_scale;
    private ArrayList<Integer> chromatic_scale;
    private ArrayList<Integer> jazz_scale;

    /**
     * Each job holds the first and last column of a changed run and its row, so a whole run can be
     * redrawn at once.
     */
    public ArrayList<GridJob> update_jobs; // Keep track of what needs to be udpated for each move

    /**
     * generate_scales reads height, so it runs after height is set, and the tables must exist
     * before init. n_grid_pb is fixed at 8 here, so a width of 128 gives 16 bars. init calls
     * clear(true), which does not touch main, as main stays unset until setup.
     */
    public PaintScore(int default_width, int default_height, int n_ins) {
        this.width = default_width;
        this.default_width = default_width;
        this.height = default_height;
        this.default_height = default_height;
        default_n_grid_pb = 8;
        default_page_width = 64;
        n_grid_pb = default_n_grid_pb;
        n_bar = default_width / n_grid_pb;
        this.n_ins = n_ins;
        key_shift = 0;
        note_shift = 0;
        mode = ScaleMode.Major;
        next_filename = "";
        generate_scales();
        init();
    }

    /**
     * Must be called before any method that reaches the audio engine, canvas, file manager or
     * network manager through main.
     */
    public void setup(MainActivity m) {
        main = m;
    }

    /**
     * Moves the live grids into the stored ones and blanks the live grids, so painting starts on
     * an empty grid while the stored copy serves as the mask; end_game_mode copies it back.
     */
    public void to_game_mode() {
        // Animation mode
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                for (int k = 0; k < n_ins; k++) {
                    cut_stored[k][i][j] = cut[k][i][j];
                    note_map_stored[k][i][j] = note_map[k][i][j];
                    cut[k][i][j] = false;
                    note_map[k][i][j] = 0;
                }
            }
        }
    }

    /**
     * Restores the live grids from the stored copy; the stored grids keep their contents.
     */
    public void end_game_mode() {
        // Animation mode
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                for (int k = 0; k < n_ins; k++) {
                    cut[k][i][j] = cut_stored[k][i][j];
                    note_map[k][i][j] = note_map_stored[k][i][j];
                }
            }
        }
    }

    /**
     * Scans every row and compares its mapped pitch, shifted by the instrument's ref relative to
     * 60, with the requested pitch; a ref of 72 raises each row by 12.
     */
    public boolean has_pitch(int pitch, int inst_id) {
        Instrument ins = main.audio.syn.wavetable.ins[inst_id];
        for (int i = 0; i < height; i++) {
            if (get_map_pitch(i) + ins.ref - 60 == pitch) {
                return true;
            }
        }
        return false;
    }

    /**
     * Row 0 is the top row; see map_scale for the lookup.
     */
    public int get_map_pitch(int val) { return map_scale(val, mode, key_shift); }

    /**
     * Same lookup without key_shift, reduced to a pitch class from 0 to 11; e.g. a mapped 43 gives
     * 7.
     */
    public int get_map_gradient(int val) { return  map_scale(val, mode, 0) % 12; }

    /**
     * Patches notes for a cell added at the start of a stroke. add_grid calls it before changing
     * the grids, and add_grid cuts the left cell at a stroke start, so only joining with a run to
     * the right is considered, and only for hangable instruments.
     */
    public void update_notes_addgrid_down(int ins, Instrument inst, Point g, int p) {
        boolean has_right = inst.isHangable && (g.x != width - 1) && note_map[ins][g.x + 1][g.y] != 0;

        if (!(has_right)) {
            int pitch;
            // Pitched instruments use the row's mapped pitch shifted by ref - 60; others use the
            // row modulo the number of samples as a sample index, e.g. row 7 with 3 samples gives
            // 1.
            if (inst.isPitch) {
                pitch = get_map_pitch(g.y) + inst.ref - 60;
            } else {
                pitch = g.y % inst.samples.length;
            }
            notes.add_note(new Note(inst.isPitch, ins, inst.id, pitch, p, g.x, (g.x + 1), g.y));
            notes.update_ends_time(g.x, g.x + 1);
        }
        else {
            int pitch;
            if (inst.isPitch) {
                pitch = get_map_pitch(g.y) + inst.ref - 60;
            } else {
                pitch = g.y % inst.samples.length;
            }

            // i grows while the cell before x + i is uncut and x + i holds a velocity. With cells
            // 5 to 7 filled, no cuts and g.x at 4, i stops at 4 because cell 8 is empty.
            int i = 1;
            while (!(g.x + i >= width || cut[ins][g.x + i - 1][g.y] || note_map[ins][g.x + i][g.y] == 0)) { i++; }

            // The run starting at x + 1, with its own velocity, becomes one note starting at x
            // with the new velocity p; end times are exclusive.
            notes.update_note(new Note(inst.isPitch, ins, inst.id, pitch, note_map[ins][g.x + 1][g.y], g.x + 1, g.x + i, g.y),
                    new Note(inst.isPitch, ins, inst.id, pitch, p, g.x, g.x + i, g.y));
            notes.update_ends_time(g.x, g.x + i);
        }
    }

    /**
     * Patches notes for a cell added during a drag, before the grids change. A left neighbour
     * joins only if it is filled and not cut; a right neighbour joins only for hangable
     * instruments. The four cases create a one-cell note, lengthen the left note, move the right
     * note's start back, or merge the left and right notes.
     */
    public void update_notes_addgrid(int ins, Instrument inst, Point g, int p) {
        boolean has_left = (!( g.x == 0 )) && note_map[ins][g.x - 1][g.y] != 0 && !cut[ins][g.x - 1][g.y];
        boolean has_right = inst.isHangable && (g.x != width - 1) && note_map[ins][g.x + 1][g.y] != 0;

        if (!has_left && !has_right) {
            int pitch;
            if (inst.isPitch) {
                pitch = get_map_pitch(g.y) + inst.ref - 60;
            } else {
                pitch = g.y % inst.samples.length;
            }
            notes.add_note(new Note(inst.isPitch, ins, inst.id, pitch, p, g.x, (g.x + 1), g.y));
            notes.update_ends_time(g.x, g.x + 1);
        }
        else if (has_left && !has_right) {
            int pitch;
            if (inst.isPitch) {
                pitch = get_map_pitch(g.y) + inst.ref - 60;
            } else {
                pitch = g.y % inst.samples.length;
            }
            // i grows while the cell at x - i is filled and uncut, so the left note starts at x -
            // i + 1. With cells 2 and 3 filled and g.x at 4, i stops at 3 and the note [2, 4)
            // becomes [2, 5).
            int i = 1;
            while (!(g.x - i < 0 || cut[ins][g.x - i][g.y] || note_map[ins][g.x - i][g.y] == 0)) { i++; }

            notes.update_note(new Note(inst.isPitch, ins, inst.id, pitch, p, g.x - i + 1, g.x, g.y),
                    new Note(inst.isPitch, ins, inst.id, pitch, p, g.x - i + 1, g.x + 1, g.y));
            notes.update_ends_time(g.x - i + 1, g.x + 1);
        }
        else if (!has_left && has_right) {
            int pitch;
            if (inst.isPitch) {
                pitch = get_map_pitch(g.y) + inst.ref - 60;
            } else {
                pitch = g.y % inst.samples.length;
            }
            int i = 1;
            while (!(g.x + i >= width || cut[ins][g.x + i - 1][g.y] || note_map[ins][g.x + i][g.y] == 0)) { i++; }

            notes.update_note(new Note(inst.isPitch, ins, inst.id, pitch, note_map[ins][g.x + 1][g.y], g.x + 1, g.x + i, g.y),
                    new Note(inst.isPitch, ins, inst.id, pitch, p, g.x, g.x + i, g.y));
            notes.update_ends_time(g.x, g.x + i);
        }
        else {
            int pitch;
            if (inst.isPitch) {
                pitch = get_map_pitch(g.y) + inst.ref - 60;
            } else {
                pitch = g.y % inst.samples.length;
            }

            // When both sides join, the left note is stretched to the end of the right run and the
            // right note is removed, leaving one note with the left note's velocity.
            int i = 1;
            while (!(g.x - i < 0 || cut[ins][g.x - i][g.y] || note_map[ins][g.x - i][g.y] == 0)) { i++; }

            int j = 1;
            while (!(g.x + j >= width || cut[ins][g.x + j - 1][g.y] || note_map[ins][g.x + j][g.y] == 0)) { j++; }

            notes.update_note(new Note(inst.isPitch, ins, inst.id, pitch, note_map[ins][g.x - i + 1][g.y], g.x - i + 1, g.x, g.y),
                    new Note(inst.isPitch, ins, inst.id, pitch, note_map[ins][g.x - i + 1][g.y], g.x - i + 1, g.x + j, g.y));
            notes.remove_note(new Note(inst.isPitch, ins, inst.id, pitch, note_map[ins][g.x + 1][g.y], g.x + 1, g.x + j, g.y));
        }
    }

    /**
     * Patches notes for a cell about to be cleared; erase_grid calls it before setting the cell to
     * 0 because it reads the cell's velocity and cut. A right neighbour counts only if this cell
     * is not cut. The instrument is looked up from the canvas by colour index.
     */
    public void update_notes_erasegrid(int ins, Point g) {
        boolean has_left = (!( g.x == 0 )) && note_map[ins][g.x - 1][g.y] != 0 && !cut[ins][g.x - 1][g.y];
        boolean has_right = (!cut[ins][g.x][g.y]) && ( g.x != width - 1 ) && note_map[ins][g.x + 1][g.y] != 0;

        Instrument inst = main.canvasView.get_instrument(ins);
        if (!has_left && !has_right) {
            int pitch;
            if (inst.isPitch) {
                pitch = get_map_pitch(g.y) + inst.ref - 60;
            } else {
                pitch = g.y % inst.samples.length;
            }
            notes.remove_note(new Note(inst.isPitch, ins, inst.id, pitch, note_map[ins][g.x][g.y], g.x, g.x + 1, g.y));
            // Ends are recomputed only when the removed note sat on the first start or the last
            // end.
            if (notes.first_note_time == g.x || notes.end_note_time == g.x + 1) {
                notes.update_ends_time();
            }
        }
        else if (has_left && !has_right) {
            int pitch;
            if (inst.isPitch) {
                pitch = get_map_pitch(g.y) + inst.ref - 60;
            } else {
                pitch = g.y % inst.samples.length;
            }
            int i = 1;
            while (!(g.x - i < 0 || cut[ins][g.x - i][g.y] || note_map[ins][g.x - i][g.y] == 0)) { i++; }

            // The note [s, x + 1) loses its last cell and becomes [s, x).
            notes.update_note(new Note(inst.isPitch, ins, inst.id, pitch, note_map[ins][g.x - i + 1][g.y], g.x - i + 1, g.x + 1, g.y),
                    new Note(inst.isPitch, ins, inst.id, pitch, note_map[ins][g.x - i + 1][g.y], g.x - i + 1, g.x, g.y));
            if (notes.end_note_time == g.x + 1) {
                notes.update_ends_time(); // TODO: just update end time if slow
            }
        }
        else if (!has_left && has_right) {
            int pitch;
            if (inst.isPitch) {
                pitch = get_map_pitch(g.y) + inst.ref - 60;
            } else {
                pitch = g.y % inst.samples.length;
            }
            int j = 1;
            while (!(g.x + j >= width || cut[ins][g.x + j - 1][g.y] || note_map[ins][g.x + j][g.y] == 0)) { j++; }

            // The note loses its first cell: it is removed and re-added starting at x + 1 with the
            // velocity found there.
            notes.remove_note(new Note(inst.isPitch, ins, inst.id, pitch, note_map[ins][g.x][g.y], g.x, g.x + j, g.y));
            notes.add_note(new Note(inst.isPitch, ins, inst.id, pitch, note_map[ins][g.x + 1][g.y], g.x + 1, g.x + j, g.y));
            if (notes.first_note_time == g.x) {
                notes.update_ends_time(); // TODO: just update end time if slow
            }
        }
        else {
            int pitch;
            if (inst.isPitch) {
                pitch = get_map_pitch(g.y) + inst.ref - 60;
            } else {
                pitch = g.y % inst.samples.length;
            }

            int i = 1;
            while (!(g.x - i < 0 || cut[ins][g.x - i][g.y] || note_map[ins][g.x - i][g.y] == 0)) { i++; }

            int j = 1;
            while (!(g.x + j >= width || cut[ins][g.x + j - 1][g.y] || note_map[ins][g.x + j][g.y] == 0)) { j++; }

            // Erasing inside a note splits it: the left part keeps [s, x) and a new note covers [x
            // + 1, x + j) with the velocity of cell x + 1.
            notes.update_note(new Note(inst.isPitch, ins, inst.id, pitch, note_map[ins][g.x - i + 1][g.y], g.x - i + 1, g.x + j, g.y),
                    new Note(inst.isPitch, ins, inst.id, pitch, note_map[ins][g.x - i + 1][g.y], g.x - i + 1, g.x, g.y));
            notes.add_note(new Note(inst.isPitch, ins, inst.id, pitch, note_map[ins][g.x + 1][g.y], g.x + 1, g.x + j, g.y));
        }
    }

    /**
     * Recomputes the pitch of each pitched note from its row after a change of mode, key or note
     * shift; unpitched notes keep their sample index, which does not depend on the scale.
     */
    public void update_notes_change_scale() {
        for (Note note : notes.list) {
            if (note.isPitch) {
                // Simply change the pitch and keep everything else
                int new_pitch = get_map_pitch(note.gy) + main.audio.syn.wavetable.ins[note.inst_id].ref - 60;
                notes.update_note(new Note(note.isPitch, note.color_id, note.inst_id, note.pitch, note.vol, note.playStart, note.playEnd, note.gy),
                                  new Note(note.isPitch, note.color_id, note.inst_id, new_pitch  , note.vol, note.playStart, note.playEnd, note.gy));
            }
        }
    }

    /**
     * Swaps instruments between two colours: notes of ocolor move to instrument nid and notes of
     * ncolor to oid, each with pitch or sample index recomputed for its new instrument, while
     * colours, times and velocities stay.
     */
    public void update_notes_switch_instrument(int oid, int ocolor, int nid, int ncolor) {
        Instrument inst_o = main.audio.syn.wavetable.ins[oid];
        Instrument inst_n = main.audio.syn.wavetable.ins[nid];
        for (Note note : notes.list) {
            if (note.color_id == ocolor) {
                int pitch;
                if (inst_n.isPitch) {
                    pitch = get_map_pitch(note.gy) + inst_n.ref - 60;
                } else {
                    pitch = note.gy % inst_n.samples.length;
                }
                notes.update_note(new Note(note.isPitch, note.color_id, note.inst_id, note.pitch, note.vol, note.playStart, note.playEnd, note.gy),
                                  new Note(inst_n.isPitch , note.color_id,  nid, pitch , note.vol, note.playStart, note.playEnd, note.gy));
            } else if (note.color_id == ncolor) {
                int pitch;
                if (inst_o.isPitch) {
                    pitch = get_map_pitch(note.gy) + inst_o.ref - 60;
                } else {
                    pitch = note.gy % inst_o.samples.length;
                }
                notes.update_note(new Note(note.isPitch, note.color_id, note.inst_id, note.pitch, note.vol, note.playStart, note.playEnd, note.gy),
                                  new Note(inst_o.isPitch , note.color_id, oid, pitch , note.vol, note.playStart, note.playEnd, note.gy));
            }
        }
    }

    /**
     * Moves every note of the given colour to instrument nid, recomputing pitch or sample index
     * for it.
     */
    public void update_notes_change_instrument(int oid, int nid, int color) {
        Instrument inst = main.audio.syn.wavetable.ins[nid];
        for (Note note : notes.list) {
            if (note.color_id == color) {
                int pitch;
                if (inst.isPitch) {
                    pitch = get_map_pitch(note.gy) + inst.ref - 60;
                } else {
                    pitch = note.gy % inst.samples.length;
                }
                notes.update_note(new Note(note.isPitch, note.color_id, note.inst_id, note.pitch, note.vol, note.playStart, note.playEnd, note.gy),
                                  new Note(inst.isPitch, note.color_id,  nid, pitch , note.vol, note.playStart, note.playEnd, note.gy));
            }
        }
    }

    /**
     * True when g and og lie in the same row and og falls inside the mask run that contains g,
     * found with the same scans as fill_note; false when g is not on the mask.
     */
    public boolean is_on_same_note(int ins, Point g, Point og) {
        boolean out = false;
        if (g.y == og.y) {
            int block_color = get_masked_grid_ins(g);
            if (block_color != -1) {
                int st = g.x;
                while (st > 0 && !cut_stored[block_color][st - 1][g.y] && note_map_stored[block_color][st - 1][g.y] != 0 ) {
                    st--;
                }
                int du = 1;
                while (!cut_stored[block_color][st + du - 1][g.y] && st + du < width && note_map_stored[block_color][st + du][g.y] != 0) {
                    du++;
                }
                if (st <= og.x && og.x < st + du) {
                    out = true;
                }
            }
        }
        return out;
    }

    /**
     * Game-mode fill: paints the whole mask run under g for instrument ins. The run is taken from
     * the stored grid of the lowest instrument masked at g; it extends left while the previous
     * cell is filled and uncut, and right while the current end is uncut and the next cell is
     * filled.
     */
    private void fill_note(int ins, Point g, int p) {
        // Assuming in gaming mode
        int block_color = get_masked_grid_ins(g);
        if (block_color == -1) {
            // Uncommon: fill_note() on not-grid place
            return;
        }

        int st = g.x;
        while (st > 0 && !cut_stored[block_color][st - 1][g.y] && note_map_stored[block_color][st - 1][g.y] != 0 ) {
            st--;
        }
        int du = 1;
        while (!cut_stored[block_color][st + du - 1][g.y] && st + du < width && note_map_stored[block_color][st + du][g.y] != 0) {
            du++;
        }
        // An empty start cell gets half the pressure; a filled one is boosted by up to 24 percent,
        // e.g. velocity 100 at pressure 255 becomes about 124, capped at 255.
        int vel;
        if (note_map[ins][st][g.y] == 0) {
            vel = (p) / 2;
        } else {
            vel = (int) ((1.0F + 0.24F * (p) / 255.0F) * note_map[ins][st][g.y]);
            if (vel > 255) {
               vel = 255;
            }
        }

        for (int i = st; i < st + du; i++) {
            note_map[ins][i][g.y] = vel;
        }
        // If the cell before the run holds or ends any stored note, it is cut so the filled run
        // stays separate from its left neighbour.
        if (st != 0 && main.canvasView.game_mode ) {
            int i = 0;
            while (i < n_ins && !cut_stored[i][st - 1][g.y] && note_map_stored[i][st - 1][g.y] == 0 ) {
                i++;
            }
            if (i != n_ins) {
                cut[ins][st - 1][g.y] = true;
            }
        }
    }

    /**
     * Returns false for a null point, or, outside game mode, when the cell already has the same
     * velocity. The live note list is patched first, while the grid still shows the old state,
     * because the update_notes_ methods read the neighbours.
     */
    public boolean add_grid(int ins, Instrument inst, Point g, int p, boolean is_down, boolean sync) {
        if (g == null || (note_map[ins][g.x][g.y] == p && !main.canvasView.game_mode)) { return false; }

        // Command fields are instrument, column, row, pressure and T or F for a stroke start.
        if (sync) { main.network_manager.sync_command("ADDGRID:" + ins + ":" + g.x + ":" + g.y + ":" + p + ":" + (is_down ? "T" : "F" )); }

        if (main.audio.seq.isPlaying) {
            if (is_down) {
                update_notes_addgrid_down(ins, inst, g, p);
            } else {
                update_notes_addgrid(ins, inst, g, p);
            }
        }

        if (!(main.canvasView.game_mode)) {
            note_map[ins][g.x][g.y] = p;
            // A stroke start cuts the cell to its left so it does not join an earlier note; a
            // non-hangable instrument cuts its own cell so that each cell is its own note.
            if ((!(g.x == 0)) && is_down) {
                cut[ins][g.x - 1][g.y] = true;
            }
            if (!inst.isHangable) {
                cut[ins][g.x][g.y] = true;
            }
        } else {
            fill_note(ins, g, p);
        }

        // a and b count the filled, uncut cells to the left and right of g. With cells 3 to 6
        // filled, no cuts and g.x at 5, a is 2 and b is 1, queuing a job for columns 3 to 6.
        int a = 0;
        int b = 0;
        while (!(g.x - a - 1 < 0 || note_map[ins][g.x - a - 1][g.y] == 0 || cut[ins][g.x - a - 1][g.y])) { a++; }
        while (!(g.x + b + 1 >= width || note_map[ins][g.x + b + 1][g.y] == 0 || cut[ins][g.x + b][g.y])) { b++; }
        update_jobs.add(new GridJob((g.x - a), (g.x + b), g.y)); // Update later in one block (rather than one grid at a time).
        return true;
    }

    /**
     * Toggles the cut flag on cell g. On its first step the right scan skips the cut at g itself,
     * so b measures the run past g. When the cell is now cut, the left and right parts are queued
     * as two jobs; otherwise the whole run is queued as one.
     */
    public boolean cut_grid(int ins, Point g, boolean sync) {
        if (sync) { main.network_manager.sync_command("CUTGRID:" + ins + ":" + g.x + ":" + g.y); }

        cut[ins][g.x][g.y] = !cut[ins][g.x][g.y];

        int a = 0;
        int b = 0;
        while (!(g.x - a - 1 < 0 || note_map[ins][g.x - a - 1][g.y] == 0 || cut[ins][g.x - a - 1][g.y])) { a++; }
        while (!(g.x + b + 1 >= width || note_map[ins][g.x + b + 1][g.y] == 0 || (b != 0 && cut[ins][g.x + b][g.y]))) { b++; }
        if (!cut[ins][g.x][g.y]) {
            // Change to connected.
            update_jobs.add(new GridJob((g.x - a), (g.x + b), g.y));
        } else {
            // Change to cut.
            update_jobs.add(new GridJob((g.x - a), (g.x), g.y));
            if (b != 0) {
                update_jobs.add(new GridJob((g.x + 1), (g.x + b), g.y));
            }
        }
        return true;
    }

    /**
     * Game-mode erase that weakens rather than clears: the whole run under g for the top colour
     * gets a new velocity derived from the pressure p.
     */
    public void erase_note(int ins, Point g, int p) {
        int i = get_top_color(ins, g);
        if (i == -1) { return; }

        int a = 0;
        int b = 0;
        while (!(g.x - a - 1 < 0 || note_map[i][g.x - a - 1][g.y] == 0 || cut[i][g.x - a - 1][g.y])) { a++; }
        while (!(g.x + b + 1 >= width || note_map[i][g.x + b + 1][g.y] == 0 || cut[i][g.x + b][g.y])) { b++; }

        int ovel = note_map[i][g.x][g.y];
        // The factor runs from about 0.89 at p 0 down to 0.22 at p 255, and the drop is at least p
        // / 4. E.g. ovel 200 and p 128 give (0.66 + 0.996) / 3 * 200, which is 110; the drop of 90
        // exceeds 32, so 110 stays.
        int vel = (int) ((0.66 + 2. * (255 - p) / 255) / 3. * ovel);
        if (ovel - vel < p/4 ) {
            vel = ovel - p/4;
        }
        // Velocities under 12, or any pressure above 239, clear the run.
        if (vel < 12 || p > 239) {
            vel = 0;
        }
        for (int j = (g.x - a) ; j <= (g.x + b); j++) {
            note_map[i][j][g.y] = vel;
        }
        update_jobs.add(new GridJob((g.x - a), (g.x + b), g.y));
    }

    /**
     * With ins_only, returns at once if this instrument's cell is empty; without it, the topmost
     * filled instrument at g is erased instead.
     */
    public void erase_grid(int ins, Point g, boolean ins_only, boolean sync) {
        if (note_map[ins][g.x][g.y] == 0 && ins_only) { return; }

        if (sync) { main.network_manager.sync_command("ERASEGRID:" + ins + ":" + g.x + ":" + g.y + ":" + (ins_only ? "T" : "F")); }

        int i = get_top_color(ins, g);
        if (i == -1) { return; }

        // The note list is patched before the cell is cleared, as update_notes_erasegrid reads its
        // velocity and cut.
        if (main.audio.seq.isPlaying) {
            update_notes_erasegrid(i, g);
        }
        note_map[i][g.x][g.y] = 0;
        cut[i][g.x][g.y] = false;
        // After clearing, the scans run through the now-empty cell to the filled neighbours, so
        // one job covers the left run, the cell and the right run.
        int a = 0;
        int b = 0;
        while (!(g.x - a - 1 < 0 || note_map[i][g.x - a - 1][g.y] == 0 || cut[i][g.x - a - 1][g.y])) { a++; }
        while (!(g.x + b + 1 >= width || note_map[i][g.x + b + 1][g.y] == 0 || cut[i][g.x + b][g.y])) { b++; }
        update_jobs.add(new GridJob((g.x - a), (g.x + b), g.y));
    }

    /**
     * True when any instrument's stored grid has a cut at g.
     */
    public boolean is_grid_mask_cut(Point g) {
        boolean out = false;
        for (int i = 0; i < n_ins; i++) {
            if (cut_stored[i][g.x][g.y]) {
                out = true;
                break;
            }
        }
        return out;
    }

    public boolean is_grid_mask_cut(int x, int y) {
        return is_grid_mask_cut(new Point(x, y));
    }

    /**
     * True when any instrument's stored grid holds a note at g; a null point gives false.
     */
    public boolean is_grid_masked(Point g) {
        boolean out = false;
        if (g == null) { return out; }
        for (int i = 0; i < n_ins; i++) {
            if (note_map_stored[i][g.x][g.y] != 0) {
                out = true;
                break;
            }
        }
        return out;
    }

    public boolean is_grid_masked(int x, int y) {
        return is_grid_masked(new Point(x, y));
    }

    /**
     * Lowest instrument index with a stored note at g, or -1.
     */
    private int get_masked_grid_ins(Point g) {
        for (int i = 0; i < n_ins; i++) {
            if (note_map_stored[i][g.x][g.y] != 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns ins if it has a note at g, otherwise the lowest instrument that does, or -1 for an
     * empty cell.
     */
    private int get_top_color(int ins, Point g) {
        if (note_map[ins][g.x][g.y] == 0) {
            for (int i = 0; i < n_ins; i++) {
                if (note_map[i][g.x][g.y] != 0) {
                    return i;
                }
            }
            return -1;
        }
        return ins;
    }

    /**
     * Toggles a cell: adds with is_down false when this instrument's cell is empty, otherwise
     * erases only this instrument's cell. Both calls sync, and the result is true when a cell was
     * added.
     */
    public boolean touch_grid(int ins, Instrument inst, Point g, int p) {
        // Sync anyway
        boolean add = note_map[ins][g.x][g.y] == 0;
        if (add) {
            add_grid(ins, inst, g, p, false, true);
        } else {
            erase_grid(ins, g, true, true);
        }
        return add;

    }

    /**
     * Empties the live grids and the note list. Unless init is true, the stored grids are kept
     * during game mode so the mask survives. With init true, main is not touched, which lets the
     * constructor call this before setup.
     */
    public void clear(boolean init) {
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                for (int k = 0; k < n_ins; k++) {
                    note_map[k][i][j] = 0;
                    cut[k][i][j] = false;
                    if (init || !(main.canvasView.game_mode)) {
                        note_map_stored[k][i][j] = 0;
                        cut_stored[k][i][j] = false;
                    }
                }
            }
        }
        if (notes != null) {
            notes.list.clear();
            notes.end_note_time = notes.first_note_time = -1;
        }
        if (!init) {
            main.canvasView.redraw_canvas();
            main.hideSystemUI();
        }
    }

    /**
     * Allocates all four grids at n_ins by width by height, plus a new job list.
     */
    private void init() {
        update_jobs = new ArrayList<GridJob>();
        note_map = new int[n_ins][width][height];
        cut = new boolean[n_ins][width][height];
        note_map_stored = new int[n_ins][width][height];
        cut_stored = new boolean[n_ins][width][height];
        clear(true);
    }

    /**
     * Turns row val, counted from the top, into a pitch: index height - val - 1 makes the bottom
     * row index 0. A base of 36 is added, 48 for Chromatic and none for Custom, whose table
     * already holds absolute pitches, plus shift. With Major, note_shift 0 and 16 rows, the bottom
     * row gives 7 + 36 = 43 and the top row 33 + 36 = 69.
     */
    private int map_scale(int val, ScaleMode mode, int shift) {
        return mode == ScaleMode.Major ? major_scale.get(height - val - 1) + 36 + shift
             : mode == ScaleMode.Minor ? minor_scale.get(height - val - 1) + 36 + shift
             : mode == ScaleMode.Chinese ? chinese_scale.get(height - val - 1) + 36 + shift // Use C base?
             : mode == ScaleMode.Japanese ? japanese_scale.get(height - val - 1) + 36 + shift
             : mode == ScaleMode.Blue ? blue_scale.get(height - val - 1) + 36 + shift
             : mode == ScaleMode.Chromatic ? chromatic_scale.get(height - val - 1) + 48 + shift // Use higher base
             : mode == ScaleMode.Jazz ? jazz_scale.get(height - val - 1) + 36 + shift // Use C base?
             : mode == ScaleMode.Custom ? custom_scale.get(height - val - 1) + shift
             : -1;
    }

    /**
     * Custom and any other ordinal give an empty array, so its length of 0 pins note_shift to 0 in
     * set_mode and change_note_shift.
     */
    private int[] get_basic_scale(int mode) {
        return mode == ScaleMode.Major.ordinal() ? basic_major_scale
             : mode == ScaleMode.Minor.ordinal() ? basic_minor_scale
             : mode == ScaleMode.Chinese.ordinal() ? basic_chinese_scale
             : mode == ScaleMode.Japanese.ordinal() ? basic_japanese_scale
             : mode == ScaleMode.Blue.ordinal() ? basic_blue_scale
             : mode == ScaleMode.Chromatic.ordinal() ? basic_chromatic_scale
             : mode == ScaleMode.Jazz.ordinal() ? basic_jazz_scale
             : new int[0]; // Custom: no basic scale, so no note shift
    }

    /**
     * mode must be an ordinal from 0 to 7.
     */
    public String get_scale_name(int mode) {
        String[] names = new String[] { "Major", "Minor", "Chinese", "Japan", "Blue", "Chromatic", "Jazz", "Custom" };
        return names[mode];
    }

    /**
     * Rows for showing a scale: one octave up from row 15, the octave row 3 twice, then back down.
     * For Major this gives 15, 13, 11, 10, 8, 6, 4, 3, 3, 4 and so on back to 15.
     */
    public ArrayList<Integer> get_scale_ys(int mode) {
        ArrayList<Integer> seq = new ArrayList<Integer>();
        int[] scale = get_basic_scale(mode);
        int begin_gy = 15;
        for (int i = 0; i < scale.length; i++) {
            seq.add(begin_gy - scale[i]);
        }
        seq.add(3);
        seq.add(3);
        for (int i = scale.length - 1; i >= 0; i--) {
            seq.add(begin_gy - scale[i]);
        }
        return seq;
    }

    /**
     * Pitches that match get_scale_ys, starting from 60 plus key_shift: up, the octave twice, then
     * down. For Major with no key shift this is 60, 62, 64, 65, 67, 69, 71, 72, 72, 71 and so on
     * down to 60, 16 values in all.
     */
    public ArrayList<Integer> get_scale_pitches(int mode) {
        ArrayList<Integer> seq = new ArrayList<Integer>();
        int[] scale = get_basic_scale(mode);
        int begin = key_shift + 60; // C4
        for (int i = 0; i < scale.length; i++) {
            seq.add(scale[i] + begin);
        }
        seq.add(begin + 12);
        seq.add(begin + 12);
        for (int i = scale.length - 1; i >= 0; i--) {
            seq.add(scale[i] + begin);
        }
        return seq;
    }

    /**
     * The given list itself becomes the scale, not a copy; note_shift is reset because Custom
     * allows no shift.
     */
    private void set_custom_scale(ArrayList<Integer> l) {
        note_shift = 0;
        mode = ScaleMode.Custom;
        custom_scale = l;
    }

    /**
     * Allocates the per-row tables once; regenerate_scales fills them and is rerun when height or
     * note_shift changes.
     */
    private void generate_scales() {
        basic_major_scale     = new int[] {0, 2, 4, 5, 7, 9, 11};
        basic_minor_scale     = new int[] {0, 2, 3, 5, 7, 8, 11};
        basic_chinese_scale   = new int[] {0, 2, 4, 7, 9};      // major pentatonic
        basic_japanese_scale  = new int[] {0, 4, 5, 9, 11};
        basic_blue_scale      = new int[] {0, 3, 5, 6, 7, 10};  // TODO: better blue scale
        basic_chromatic_scale = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        basic_jazz_scale      = new int[] {0, 2, 3, 4, 5, 7, 9, 10, 11};

        major_scale     = new ArrayList<Integer>();
        minor_scale     = new ArrayList<Integer>();
        chinese_scale   = new ArrayList<Integer>();
        japanese_scale  = new ArrayList<Integer>();
        blue_scale      = new ArrayList<Integer>();
        chromatic_scale = new ArrayList<Integer>();
        jazz_scale      = new ArrayList<Integer>();
        custom_scale    = new ArrayList<Integer>();

        regenerate_scales();
    }

    /**
     * Builds one entry per row for every mode, so switching mode needs no rebuild. For row k, the
     * scale step i is k plus a per-mode start plus note_shift; the entry is that step's offset in
     * the basic scale, plus 12 for each full octave given by i divided by the scale length. With
     * note_shift 0 the bottom row starts at offset 7 for Major, Minor, Chinese and Blue, at 5 for
     * Japanese and at 0 for Chromatic.
     */
    private void regenerate_scales() {
        major_scale.clear();
        minor_scale.clear();
        chinese_scale.clear();
        japanese_scale.clear();
        blue_scale.clear();
        chromatic_scale.clear();
        jazz_scale.clear();

        int i;
        for (int k = 0; k < height; k++) {
            i = k + 4 + note_shift;
            major_scale.add(basic_major_scale[modulus(i, 7)] + (i / 7) * 12);
            i = k + 4 + note_shift;
            minor_scale.add(basic_minor_scale[modulus(i, 7)] + (i / 7) * 12);
            i = k + 3 + note_shift;
            chinese_scale.add(basic_chinese_scale[modulus(i, 5)] + (i / 5) * 12);
            i = k + 2 + note_shift;
            japanese_scale.add(basic_japanese_scale[modulus(i, 5)] + (i / 5) * 12);
            i = k + 4 + note_shift;
            blue_scale.add(basic_blue_scale[modulus(i, 6)] + (i / 6) * 12);
            i = k + note_shift;
            chromatic_scale.add(basic_chromatic_scale[modulus(i, 12)] + (i / 12) * 12);

            // Jazz uses the major scale for its lowest rows and the nine-step scale above them.
            // With note_shift 0, rows 0 to 2 give 7, 9 and 11; row 3 is step 9, offset 0 plus 12,
            // so the table continues 12, 14, 15.
            if (k < (3 - note_shift)) {
                i = k + 4 + note_shift;
                jazz_scale.add(basic_major_scale[modulus(i, 7)] + (i / 7) * 12);
            } else {
                i = k + 6 + note_shift;
                jazz_scale.add(basic_jazz_scale[modulus(i, 9)] + (i / 9) * 12);
            }
        }
    }

    /**
     * Remainder that is never negative, e.g. modulus(-2, 7) gives 5.
     */
    private int modulus(int i, int p) {
        while (i < 0) i += p;
        return i % p;
    }

    /**
     * 30 / bpm is half of 60 / bpm; 120 gives 0.25.
     */
    public void set_tempo(float bpm) {
        grid_tdiv = 30.0F / bpm;
    }

    /**
     * Clamps note_shift into plus or minus the new scale's length and rebuilds the tables only
     * when it clamps. For Custom the length is 0, so any shift becomes 0.
     */
    public void set_mode(ScaleMode m) {
        mode = m;

        int p = get_basic_scale(m.ordinal()).length;
        if (note_shift < -p) {
            note_shift = -p;
            regenerate_scales();
        } else if (note_shift > p) {
            note_shift = p;
            regenerate_scales();
        }
        if (main.audio.seq.isPlaying) {
            update_notes_change_scale();
        }
    }

    /**
     * Moves note_shift by d and rebuilds the tables. Steps of -1 or 1 are refused at the limit of
     * plus or minus the scale length. The result tells whether anything changed, and a command is
     * synced only in that case.
     */
    public boolean change_note_shift(int d, boolean sync) {
        boolean ok = false;
        if (d != 0) {
            int p = get_basic_scale(mode.ordinal()).length;
            if (! ((d == -1 && note_shift == -p) || (d == 1 && note_shift == p))) {
                if (sync) { main.network_manager.sync_command("CHANGENOTESHIFT:" + d); }

                note_shift += d;
                regenerate_scales();
                if (main.audio.seq.isPlaying) {
                    update_notes_change_scale();
                }
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Works like change_note_shift but moves the key by d semitones; no rebuild is needed because
     * key_shift is added at lookup.
     */
    public boolean change_key_shift(int d, boolean sync) { // -12~12
        boolean ok = false;
        if (d != 0) {
            if (! ((d == -1 && key_shift == -12) || (d == 1 && key_shift == 12))) {
                if (sync) { main.network_manager.sync_command("CHANGEKEYSHIFT:" + d); }

                key_shift += d;
                if (main.audio.seq.isPlaying) {
                    update_notes_change_scale();
                }
                ok = true;
            }
        }
        return ok;
    }

    /**
     * Plays the pitches from get_scale_pitches back to back, note i starting at i times note_div
     * and lasting note_div. Chromatic's 26 notes step every 0.125, 3.25 in all, against 2.88 for
     * Major's 16 notes at 0.18.
     */
    public void play_scale() {
        main.audio.syn.remove_existing_scale_notes();
        ArrayList<Integer> pitches = get_scale_pitches(mode.ordinal());
        float note_div = mode == ScaleMode.Chromatic ? (float)0.125 : (float)0.18;
        for (int i = 0; i < pitches.size(); i++) {
            main.audio.syn.send_pitched_note_on(0, pitches.get(i), 191, i * note_div, note_div);
        }
    }

    /**
     * Rebuilds notes from the grids, reusing the MusicScore if one exists. A note starts at a
     * filled cell whose left cell is empty, cut or off the grid, and times are in columns.
     * first_note_time, which is returned, is the earliest start at or after cursor, or any start
     * when cursor is -1, and stays -1 when none qualifies; end_note_time is the latest end of all
     * notes, including those before cursor.
     */
    public float init_notes(int cursor) {

        if (notes == null) {
            notes = new MusicScore();
        }
        notes.list.clear();
        notes.end_note_time = notes.first_note_time = -1;

        Instrument[] ins = main.canvasView.get_instruments();
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                for (int k = 0; k < n_ins; k++) {
                    if (!(note_map[k][i][j] == 0)) {
                        if (i == 0 || note_map[k][i - 1][j] == 0 || cut[k][i - 1][j]) {
                            float t = (float) i;
                            if (notes.first_note_time == -1 && (cursor == -1 || t >= cursor)) {
                                notes.first_note_time = t;
                            }

                            // Get du
                            int du = 1;
                            // du grows while the next cell is filled and inside the grid; a cut on
                            // the start cell keeps it at one.
                            while (!(cut[k][i][j] || (i + du >= width) || note_map[k][i + du][j] == 0)) { du++; }
                            float st = t;
                            float du_time = (float) du;
                            if (notes.end_note_time == -1 || notes.end_note_time < st + du_time) {
                                notes.end_note_time = st + du_time;
                            }
                            int pitch;
                            // Same pitch rule as the edit paths.
                            if (ins[k].isPitch) {
                                pitch = get_map_pitch(j) + ins[k].ref - 60;
                            } else {
                                pitch = j % ins[k].samples.length;
                            }
                            notes.add_note(new Note(ins[k].isPitch, k, ins[k].id, pitch,  note_map[k][i][j], st, (st + du_time), j));
                        }
                    }
                }
            }
        }
        return notes.first_note_time;
    }

    /**
     * notes must exist, so init_notes has to have run.
     */
    public float get_end_note_time() {
        return notes.end_note_time;
    }

    /**
     * Encodes each note in column, row, instrument order as start, length, velocity, instrument
     * and row through the file manager, and concatenates them; an empty grid gives an empty
     * string, which is_blank relies on.
     */
    public String encode_base64_string(String format) {
        String score_string = "";
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                for (int k = 0; k < n_ins; k++) {
                    if (!(note_map[k][i][j] == 0)) {
                        if (i == 0 || note_map[k][i - 1][j] == 0 || cut[k][i - 1][j]) {
                            int du = 1;
                            while (!(cut[k][i][j] || (i + du >= width) || note_map[k][i + du][j] == 0)) { du++; }
                            String note_string = main.file_manager.encode_note_base64_string(i, du, note_map[k][i][j], k, j, format);
                            score_string += note_string;
                        }
                    }
                }
            }
        }
        return score_string;
    }

    /**
     * Reallocates empty grids and passes the new size and page width to the canvas.
     */
    private void init_size() {
        init();
        main.canvasView.set_score_size(width, height, page_width, height);
    }

    /**
     * Reallocates only when a dimension grows; the overlapping region of all four grids is copied
     * and the rest starts empty. If neither grows, the larger arrays are kept and loops bounded by
     * width and height ignore the rest. The scale tables are rebuilt when height grows so that
     * every row has an entry.
     */
    public void adjust_size(int new_w, int new_h) {
        if (width == new_w && height == new_h) { return; }

        int old_w = width;
        int old_h = height;
        width = new_w;
        height = new_h;

        if (new_w > old_w || new_h > old_h) { // Only when allows expansion.
            int[][][] onote_map = note_map;
            int[][][] onote_map_stored = note_map_stored;
            boolean[][][] ocut = cut;
            boolean[][][] ocut_stored = cut_stored;
            note_map = new int[n_ins][width][height];
            cut = new boolean[n_ins][width][height];
            note_map_stored = new int[n_ins][width][height];
            cut_stored = new boolean[n_ins][width][height];

            for (int i = 0; i < n_ins; i++) {
                for (int j = 0; j < old_w && j < width; j++) {
                    for (int k = 0; k < old_h && k < height; k++) {
                        note_map[i][j][k] = onote_map[i][j][k];
                        note_map_stored[i][j][k] = onote_map_stored[i][j][k];
                        cut[i][j][k] = ocut[i][j][k];
                        cut_stored[i][j][k] = ocut_stored[i][j][k];
                    }
                }
            }
            if (old_h < height) {
                regenerate_scales();
            }
        }
    }

    /**
     * Collapses the grid to the rows that hold notes, plus a blank row above and below, and keeps
     * a custom scale matched to the remaining rows. custom_scale must have an entry for every row,
     * and at least one row must hold a note, since both are read by index.
     */
    public void shrink_score() {
        // TODO: for marking and copy/paste to add pitches.
        // TODO: auxiliary functions, e.g., navigation.
        // TODO: adjust page width.

        boolean add_blank = true;

        ArrayList<Integer> grid_list = new ArrayList<Integer>();
        ArrayList<Integer> pitch_list = new ArrayList<Integer>();

        Log.v(TAG, this.custom_scale.toString());

        // Rows are scanned top down and their pitches inserted at the front, so pitch_list ends up
        // bottom row first, the order custom_scale uses. E.g. with 5 rows and notes in rows 1 and
        // 3, it holds the pitches of table entries 1 then 3.
        for (int k = 0; k < height; k ++) {
            boolean found = false;
            for (int i = 0; !found && i < n_ins; i ++) {
                for (int j = 0; !found && j < width; j ++) {
                    if (note_map[i][j][k] != 0) {
                        found = true;
                    }
                }
            }
            if (found) {
                grid_list.add(k);
                pitch_list.add(0, this.custom_scale.get(height - k - 1));
            }
        }
        // Write to stored, and then copy back to selectively.

        for (int i = 0; i < n_ins; i++) {
            // The live grids are moved into the stored ones as a scratch copy and cleared; the
            // live grids are then reallocated at the new height.
            for (int j = 0; j < width; j++) {
                for (int k = 0; k < height; k++) {
                    note_map_stored[i][j][k] = note_map[i][j][k];
                    cut_stored[i][j][k] = cut[i][j][k];
                    note_map[i][j][k] = 0;
                    cut[i][j][k] = false;
                }
            }
        }

        int new_height = grid_list.size();
        if (add_blank) { new_height += 2; }
        note_map = new int[n_ins][width][new_height];
        cut = new boolean[n_ins][width][new_height];
        // With a blank border, new row k takes old row grid_list[k - 1], leaving row 0 and the
        // last row empty; in the example above, new rows 1 and 2 take old rows 1 and 3.
        for (int i = 0; i < n_ins; i++) {
            for (int j = 0; j < width; j++) {
                if (add_blank) {
                    for (int k = 1; k < new_height - 1; k++) {
                        note_map[i][j][k] = note_map_stored[i][j][grid_list.get(k-1)];
                        cut[i][j][k] = cut_stored[i][j][grid_list.get(k-1)];
                    }
                } else {
                    for (int k = 0; k < new_height; k++) {
                        note_map[i][j][k] = note_map_stored[i][j][grid_list.get(k)];
                        cut[i][j][k] = cut_stored[i][j][grid_list.get(k)];
                    }
                }
            }
        }
        // The stored grids are replaced by empty ones, so any mask is dropped.
        note_map_stored = new int[n_ins][width][new_height];
        cut_stored = new boolean[n_ins][width][new_height];
        height = new_height;

        // The blank rows get the pitches one semitone below the lowest kept pitch and one above
        // the highest.
        if (add_blank) {
            pitch_list.add(0, pitch_list.get(0) - 1);
            pitch_list.add(pitch_list.get(pitch_list.size()-1) + 1);
        }

        this.custom_scale = pitch_list;
        Log.v(TAG, this.custom_scale.toString());
        main.canvasView.set_score_size(width, new_height, -1, new_height);
        main.canvasView.redraw_canvas();
    }

    /**
     * Reads comma-separated lines: the first holds the width and an optional key shift, and each
     * later one holds instrument, pitch, velocity, start column and length. Rows come from a fixed
     * pitch list, and notes with any other pitch are dropped. Always returns true; a malformed
     * number throws NumberFormatException out of parseInt.
     */
    public boolean load_from_midi(ArrayList<String> lines) {
        // The header is removed from the caller's list, so lines then holds only notes.
        String[] token = lines.remove(0).split(",");

        int width = Integer.parseInt(token[0]);
        int key = token.length == 1 ? 0 : Integer.parseInt(token[1]);
        // Set directly, without the single-step limit of change_key_shift.
        this.key_shift = key;
        ArrayList<Integer> pitch_list = new ArrayList<Integer>();

        // Nineteen ascending pitches from 48 to 79 in the repeating major-scale steps 2, 2, 1, 2,
        // 2, 2, 1.
        pitch_list.add(48);
        pitch_list.add(50);
        pitch_list.add(52);
        pitch_list.add(53);
        pitch_list.add(55);
        pitch_list.add(57);
        pitch_list.add(59);
        pitch_list.add(60);
        pitch_list.add(62);
        pitch_list.add(64);
        pitch_list.add(65);
        pitch_list.add(67);
        pitch_list.add(69);
        pitch_list.add(71);
        pitch_list.add(72);
        pitch_list.add(74);
        pitch_list.add(76);
        pitch_list.add(77);
        pitch_list.add(79);


        Collections.sort(pitch_list);


        // Puts the score in Custom mode, so these numbers are used as absolute row pitches.
        set_custom_scale(pitch_list);
        int height = pitch_list.size();
        Log.v(TAG, "height:" + height + ", pitch_list:" + pitch_list.size());

        main.canvasView.set_score_size(width, height, -1, height);
        // Uses the field width, not the parsed local.
        n_bar = this.width / n_grid_pb;
        for (int i = 0; i < lines.size(); i++) {
            token = lines.get(i).split(",");
            int ins = Integer.parseInt(token[0]);
            int pitch = Integer.parseInt(token[1]);
            int velocity = Integer.parseInt(token[2]);
            int st = Integer.parseInt(token[3]);
            int du = Integer.parseInt(token[4]);
            int pitch_index = pitch_list.indexOf(pitch);
            // The lowest pitch goes to the bottom row: pitch 60 is at index 7, so y is 18 - 7 =
            // 11.
            int y = (height - 1) - pitch_index;
            // Skip pitches outside the scale
            if (pitch_index != -1) {
                int j = 0;
                for (j = 0; j < du; j++) {
                    this.note_map[ins][st + j][y] = velocity;
                }
                // After the loop j equals du, so the note's own last cell is cut, keeping a note
                // that starts right after it separate.
                if (st + j > 0 && this.note_map[ins][st + j - 1][y] != 0) {
                    this.cut[ins][st + j - 1][y] = true;
                }
            }
        }
        return true;
    }

    /**
     * Appends another score's notes after the current last column. The canvas is asked to widen
     * the score by the pasted width, 64 if absent, and the notes are parsed with the old width as
     * their column offset. Unknown formats are ignored, errors are logged, and the result is
     * always true.
     */
    public boolean paste_to_end_from_json(String jString) {
        int pos = this.width;
        try {
            JSONObject jObject  = new JSONObject(jString);
            String format = jObject.getString("format");
            if (format.equals("v0") || format.equals("v1") || format.equals("v2")) {
                int page_width = !jObject.has("width") ? 64 : jObject.getInt("width");
                Log.v(TAG, "page_width: " + page_width);
                main.canvasView.set_score_size(this.width + page_width, this.height, -1, this.height);
                this.n_bar = this.width / this.n_grid_pb;

                String note_string = jObject.getString("note_list");
                parse_note_str(note_string, format, pos);
            }

        } catch( org.json.JSONException e) {
            Log.v(TAG, jString);
            Log.v(TAG, e.toString());
        } catch (Exception e) {
            Log.v(TAG, jString);
            Log.v(TAG, e.toString());
        }
        return true;
    }

    /**
     * Reuses the current name without ".mp" unless saving as new, the score is an original
     * template, or that name equals template_id; in those cases generate_filename supplies a fresh
     * name. filename must be non-null when neither save_as nor is_original_template is true.
     */
    public String get_filename(boolean save_as) {
        return (!save_as && !is_original_template && !filename.replace(".mp", "").equals(template_id)) ? filename.replace(".mp", "") : generate_filename();
    }

    /**
     * The name is the title with escapes removed, an underscore, and a yyyyMMdd_HHmmss timestamp
     * of the current time.
     */
    public String generate_filename() {
        // TODO: make sure escape other chars

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return main.file_manager.remove_escape_simple(title) + "_" + timeStamp;
    }

    /**
     * Writes the score as a v2 JSON object that load_from_json reads back. Optional text fields
     * are written only when non-empty, and exceptions are printed and logged rather than thrown.
     */
    public void save_json(JsonWriter writer) {
        try {
            writer.beginObject();
            String format = "v2";
            writer.name("format").value(format);
            writer.name("width").value(width);
            writer.name("height").value(height);
            writer.name("n_grid_pb").value(n_grid_pb);
            // Portrait doubles page_width, undoing the halving that load_from_json applies in
            // portrait.
            if (main.canvasView.is_portrait) {
                writer.name("page_width").value(2 * page_width);
            } else {
                writer.name("page_width").value(page_width);
            }

            if (!(template_id == null || template_id.equals(""))) {
                writer.name("template_id").value(template_id);
            }
            if (!(song_id == null || song_id.equals(""))) {
                writer.name("song_id").value(song_id);
            }
            if (!(cover_id == null || cover_id.equals(""))) {
                writer.name("cover_id").value(cover_id);
            }
            if (!(creator == null || creator.equals(""))) {
                writer.name("creator").value(creator);
            }
            if (!(title == null || title.equals(""))) {
                writer.name("title").value(title);
            }
            if (!(style == null || style.equals(""))) {
                writer.name("style").value(style);
            }
            if (!(cover_title == null || cover_title.equals(""))) {
                writer.name("cover_title").value(cover_title);
            }
            if (!(share_title == null || share_title.equals(""))) {
                writer.name("share_title").value(share_title);
            }
            if (!(cover_desc == null || cover_desc.equals(""))) {
                writer.name("cover_desc").value(cover_desc);
            }
            writer.name("platform").value(platform == null || platform.equals("") ? "android" : platform);
            if (!(date == null || date.equals(""))) {
                writer.name("date").value(date);
            }

            // A custom scale is stored as its absolute pitches, any other mode as its ordinal;
            // load_from_json checks "scale" first.
            if (mode == ScaleMode.Custom) {
                writer.name("custom_scale").beginArray();
                for (int i = 0; i < custom_scale.size(); i++) {
                    writer.value(custom_scale.get(i));
                }
                writer.endArray();
            } else {
                writer.name("scale").value(mode.ordinal());
            }
            // Stored in thousandths, e.g. 0.4 becomes 400; load_from_json multiplies by 0.001.
            int tempo = (int)(main.canvasView.toolbar.tempo_r * 1000);
            writer.name("tempo").value(tempo);
            // Zero shifts are omitted; load_from_json treats a missing value as 0.
            if (key_shift != 0) {
                writer.name("shift").value(key_shift);
            }
            if (note_shift != 0) {
                writer.name("note_shift").value(note_shift);
            }
            if (next_filename != "") {
                writer.name("next_file").value(next_filename);
            }
            writer.name("instrument_list").beginArray();
            // Always writes eight instrument names, one per toolbar slot.
            for (int i = 0; i < 8; i++) {
                writer.value(this.main.audio.syn.wavetable.get_instrument_name(this.main.canvasView.toolbar.instruments[i]));
            }
            writer.endArray();
            writer.name("note_list").value(this.encode_base64_string(format));

            writer.endObject();
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG, e.toString());
        }
    }

    /**
     * True when the grid encodes to no notes.
     */
    public boolean is_blank() {
        return encode_base64_string(format).equals("");
    }

    /**
     * Edited when the encoding differs from note_list as loaded, or the tempo has moved since
     * load; a prior load_from_json must have set note_string and format.
     */
    public boolean is_edited() {
        return (!note_string.equals(encode_base64_string(format)) || (tempo_r_load != main.canvasView.toolbar.tempo_r));
    }

    /**
     * Parses a template's notes into the stored grids as a mask. An all-digit id is read from the
     * template directory on storage, any other from the app's assets under score/; errors are
     * printed and logged.
     */
    private void load_template(String template_id) {
        if (debug) {
            Log.v(TAG, "load template: " + template_id);
        }
        String jString;
        if (template_id.matches("[0-9]+")) { // Test if it is a number.
            jString = main.file_manager.getJsonString(main.file_manager.template_path + template_id + ".mp", false);
        } else { // Otherwise loads from the apk.
            jString = main.file_manager.getJsonString_asset("score/" + template_id + ".mp");
        }

        try {
            JSONObject jObject = new JSONObject(jString);

            String format = jObject.getString("format");
            if (format.equals("v0") || format.equals("v1") || format.equals("v2")) {
                String note_string = jObject.getString("note_list");
                parse_template_str(note_string, format, 0);
            }

        } catch (org.json.JSONException e) {
            e.printStackTrace();
            Log.v(TAG, "JSON exception: " +  e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG, "Other exception: " + e.toString());
        }
    }

    /**
     * Resets the grids, then reads a v0, v1 or v2 score: size, page width, metadata, scale,
     * shifts, instruments, tempo and notes. Errors are printed and logged, leaving whatever was
     * read so far, and the result is always true.
     */
    public boolean load_from_json(String jString, String filename) {
        if (debug) {
            Log.v(TAG, "load_from_json(): " + jString);
        }

        // Wipes both the live and the stored grids, since init is true.
        clear(true);

        int old_h = this.height;
        int old_w = this.width;

        try {
            JSONObject jObject = new JSONObject(jString);
            format = jObject.getString("format");
            if (debug) {
                Log.v(TAG, "format: " + format);
            }
            if (format.equals("v0") || format.equals("v1") || format.equals("v2")) {
                this.width = jObject.has("width") ? jObject.getInt("width") : this.default_width;
                // A missing or zero page width falls back to the default; portrait halves it, and
                // it is capped at width.
                this.page_width = jObject.has("page_width") && jObject.getInt("page_width") != 0 ? jObject.getInt("page_width") : this.default_page_width;
                if (main.canvasView.is_portrait) {
                    this.page_width /= 2;
                }
                if (this.page_width > this.width) {
                    this.page_width = this.width;
                }
                this.height = jObject.has("height") ? jObject.getInt("height") : this.default_height;
                this.n_grid_pb = jObject.has("n_grid_pb") ? jObject.getInt("n_grid_pb") : default_n_grid_pb;
                this.n_bar = this.width / n_grid_pb;
                this.title = jObject.has("title") ? main.file_manager.unescape_string_simple(jObject.getString("title")) : "";
                this.cover_title = jObject.has("cover_title") ? jObject.getString("cover_title") : "";
                this.share_title = jObject.has("share_title") ? jObject.getString("share_title") : "";
                this.cover_desc = jObject.has("cover_desc") ? jObject.getString("cover_desc") : "";
                // "template" is accepted as an alternative key; without either, the current
                // template_id stays.
                this.template_id = jObject.has("template_id") ? jObject.getString("template_id") : jObject.has("template") ? jObject.getString("template") : template_id;
                this.song_id = jObject.has("song_id") ? jObject.getString("song_id") : song_id;
                this.cover_id = jObject.has("cover_id") ? jObject.getString("cover_id") : cover_id;
                this.style = jObject.has("style") ? jObject.getString("style") : style;
                if (debug) {
                    Log.v(TAG, "template_id: " + template_id);
                }

                // "scale" takes precedence over "custom_scale"; with neither, the mode is Major.
                if (jObject.has("scale")) {
                    mode = ScaleMode.values()[jObject.getInt("scale")];
                } else {
                    if (jObject.has("custom_scale")) {
                        mode = ScaleMode.Custom;
                        note_shift = 0;
                        JSONArray cs = jObject.getJSONArray("custom_scale");
                        if (custom_scale == null) {
                            custom_scale = new ArrayList<Integer>();
                        }
                        custom_scale.clear();
                        for (int i = 0; i < cs.length(); i++) {
                            custom_scale.add(cs.getInt(i));
                        }

                    } else {
                        mode = ScaleMode.Major;
                    }
                }
                // The tables must match the new height before any row lookup.
                if (this.height != old_h) {
                    regenerate_scales();
                }

                // Reallocates the grids and resizes the canvas when the size, or the canvas's page
                // width, differs.
                if (this.height != old_h || this.width != old_w || this.page_width != main.canvasView.get_gwid()) {
                    init_size();
                }

                this.filename = filename;
                creator = jObject.has("creator") ? jObject.getString("creator") : "";
                platform = jObject.has("platform") ? jObject.getString("platform") : "";
                date = jObject.has("date") ? jObject.getString("date") : "";
                next_filename = jObject.has("next_file") ? jObject.getString("next_file") : "";

                // The shift methods take deltas, so the delta is the file's value minus the
                // current one: key_shift 3 and a file shift of -2 give -5, landing on -2, and a
                // missing shift returns to 0. Sync is off, so loading sends no commands.
                int key_delta = -key_shift;
                if (jObject.has("shift")) {
                    key_delta += jObject.getInt("shift");
                }
                change_key_shift(key_delta, false);

                int note_shift_delta = -note_shift;
                if (jObject.has("note_shift")) {
                    note_shift_delta += jObject.getInt("note_shift");
                }
                change_note_shift(note_shift_delta, false);

                // Instrument names are turned into ids for the toolbar.
                JSONArray array = jObject.getJSONArray("instrument_list");
                ArrayList<Integer> ins_list = new ArrayList<Integer>();
                for (int i = 0; i < array.length(); i++){
                    ins_list.add(this.main.audio.syn.wavetable.get_instrument_id(array.getString(i)));
                }

                // Tempo
                if (jObject.has("tempo_sval")) {
                    // "tempo_sval" wins over "tempo", which is in thousandths; both set
                    // to_set_tempo_r, which keeps the file's value after tempo_r is forced to 0.4
                    // below.
                    main.canvasView.toolbar.tempo_r = main.canvasView.toolbar.to_set_tempo_r = (float)jObject.getDouble("tempo_sval");
                } else if (jObject.has("tempo")) {
                    main.canvasView.toolbar.tempo_r = main.canvasView.toolbar.to_set_tempo_r = (float)0.001 * jObject.getInt("tempo");
                }
                // TODO: add sync to tempo later?

                // Tentatively ensure it is in avg range.
                main.canvasView.toolbar.tempo_r = (float)0.4;

                // Recorded for is_edited.
                tempo_r_load = main.canvasView.toolbar.tempo_r;

                // Changing tempo for setting the tempo center.
                main.canvasView.set_tempo(main.canvasView.toolbar.tempo_r);

                this.main.canvasView.toolbar.load_instruments(ins_list);

                this.note_string = jObject.getString("note_list");
                if (debug) {
                    Log.v(TAG, "filename: " + filename);
                }
                // Will load template based on file name

                if (template_id != null && template_id.equals(filename.replace(".mp", ""))) {
                    // When the file is the template itself, its notes go only into the stored
                    // grids as the mask, leaving the live grids empty.
                    parse_template_str(this.note_string, format, 0);
                    this.has_loaded_mask = true;

                } else {
                    // Just load current note_string
                    parse_note_str(this.note_string, format, 0);

                    // Otherwise the file's notes fill the live grids, and if a template id is set,
                    // the template fills the mask.
                    if (template_id != null && !(template_id.equals(""))) {
                        this.has_loaded_mask = true;
                        load_template(template_id);
                    } else {
                        this.has_loaded_mask = false;
                    }
                }
            }
            if (debug) {
                Log.v(TAG, "Done. ");
            }

        } catch( org.json.JSONException e) {
            e.printStackTrace();
            Log.v(TAG, "JSON exception: " +  e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG, "Other exception: " + e.toString());
        }
        return true;
    }

    /**
     * Splits note_string into tokens of 7 characters, or 5 for v0, and ignores trailing characters
     * that do not form a whole token; e.g. 23 characters in v2 give 3 notes. Each token decodes to
     * a start, length, velocity, instrument and row, placed pos columns to the right.
     */
    private void parse_note_str(String note_string, String format, int pos) {
        int str_len = note_string.length();
        int token_len = !(format.equals("v0")) ? 7 : 5;
        int n_tokens = str_len / token_len;
        for (int i = 0; i < n_tokens; i++) {
            String sub = note_string.substring(i * token_len, i * token_len + token_len);
            SimpleNote note = main.file_manager.decode_note_based64_string(sub, format);
            // If the cell just before the note is filled, it is cut so the two notes stay
            // separate.
            if (note.st + pos != 0 && note_map[note.ins][note.st + pos - 1][note.pitch] != 0) {
                cut[note.ins][note.st + pos - 1][note.pitch] = true;
            }
            for (int j = 0; j < note.du; j++) {
                note_map[note.ins][note.st + pos + j][note.pitch] = note.vol;
            }
        }
    }

    /**
     * Same decoding as parse_note_str, but into the stored grids used as the mask.
     */
    private void parse_template_str(String note_string, String format, int pos) {
        int str_len = note_string.length();
        int token_len = !(format.equals("v0")) ? 7 : 5;
        int n_tokens = str_len / token_len;
        for (int i = 0; i < n_tokens; i++) {
            String sub = note_string.substring(i * token_len, i * token_len + token_len);
            SimpleNote note = main.file_manager.decode_note_based64_string(sub, format);
            if (note.st + pos != 0 && note_map_stored[note.ins][note.st + pos - 1][note.pitch] != 0) {
                cut_stored[note.ins][note.st - 1][note.pitch] = true;
            }
            for (int j = 0; j < note.du; j++) {
                note_map_stored[note.ins][note.st + pos + j][note.pitch] = note.vol;
            }
        }
    }
}
