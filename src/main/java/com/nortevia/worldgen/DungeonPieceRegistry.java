/*
 * Defines a fixed catalogue of dungeon pieces as shared static instances, each pairing a structure
 * id, a kind, four integers and a list of named connectors, and hands them out through static
 * accessors and grouped lists. Connector coordinates are local to a piece, and in most pieces a
 * WEST connector lies at x = 0, EAST at x = 37, NORTH at z = 0 and SOUTH at z = 37, matching the
 * game's axes where north is negative z and east is positive x. Several accessors are aliases that
 * return the same instance as another accessor, so callers comparing pieces by identity see them
 * as one piece. normalRooms, bossRooms and all return the fixed groupings, with the entrance kept
 * out of normalRooms.
 */
package com.nortevia.worldgen;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only static state: every DungeonPiece here is built once when the class initializes, and
 * every caller then shares that same instance.
 */
public final class DungeonPieceRegistry {
    /**
     * The only piece of Kind.ENTRANCE; its single connector lies on the east face at x = 37, with
     * its two corners differing by one in y and one in z, the same corner pattern every connector
     * below follows.
     */
    private static final DungeonPiece ENTRAN_3STEPS = new DungeonPiece(
            id("dg_entrance_east"),
            DungeonPiece.Kind.ENTRANCE,
            38, 36, 38, 16,
            List.of(new DungeonConnector("east_down_start", Direction.EAST, new BlockPos(37, 1, 18), new BlockPos(37, 2, 19)))
    );

    /**
     * The five maze pieces share the integers 38, 8, 38, 1 and have exactly two connectors each,
     * one id ending in _in and one in _out, centred on a face at the coordinate pair 18 and 19
     * (the middle pair of 0..37). Here west_in is on x = 0 and south_out is on z = 37.
     */
    private static final DungeonPiece MAZE_W2S = new DungeonPiece(
            id("dg_maze_ws"),
            DungeonPiece.Kind.ROOM,
            38, 8, 38, 1,
            List.of(
                    new DungeonConnector("west_in", Direction.WEST, new BlockPos(0, 1, 18), new BlockPos(0, 2, 19)),
                    new DungeonConnector("south_out", Direction.SOUTH, new BlockPos(18, 1, 37), new BlockPos(19, 2, 37))
            )
    );
    /**
     * Joins the north face (z = 0) to the west face (x = 0), both at floor height y = 1.
     */
    private static final DungeonPiece MAZE_N2W = new DungeonPiece(
            id("dg_maze_nw"),
            DungeonPiece.Kind.ROOM,
            38, 8, 38, 1,
            List.of(
                    new DungeonConnector("north_in", Direction.NORTH, new BlockPos(18, 1, 0), new BlockPos(19, 2, 0)),
                    new DungeonConnector("west_out", Direction.WEST, new BlockPos(0, 1, 18), new BlockPos(0, 2, 19))
            )
    );
    /**
     * Joins the north face (z = 0) to the east face (x = 37).
     */
    private static final DungeonPiece MAZE_N2E = new DungeonPiece(
            id("dg_maze_ne"),
            DungeonPiece.Kind.ROOM,
            38, 8, 38, 1,
            List.of(
                    new DungeonConnector("north_in", Direction.NORTH, new BlockPos(18, 1, 0), new BlockPos(19, 2, 0)),
                    new DungeonConnector("east_out", Direction.EAST, new BlockPos(37, 1, 18), new BlockPos(37, 2, 19))
            )
    );
    /**
     * Same two faces as MAZE_N2E but with the ids swapped: east_in on x = 37 and north_out on z =
     * 0.
     */
    private static final DungeonPiece MAZE_E2N = new DungeonPiece(
            id("dg_maze_en"),
            DungeonPiece.Kind.ROOM,
            38, 8, 38, 1,
            List.of(
                    new DungeonConnector("east_in", Direction.EAST, new BlockPos(37, 1, 18), new BlockPos(37, 2, 19)),
                    new DungeonConnector("north_out", Direction.NORTH, new BlockPos(18, 1, 0), new BlockPos(19, 2, 0))
            )
    );
    /**
     * The connectors are south_in on z = 37 and east_out on x = 37, so this piece links the south
     * and east faces.
     */
    private static final DungeonPiece MAZE_E2S = new DungeonPiece(
            id("dg_maze_se"),
            DungeonPiece.Kind.ROOM,
            38, 8, 38, 1,
            List.of(
                    new DungeonConnector("south_in", Direction.SOUTH, new BlockPos(18, 1, 37), new BlockPos(19, 2, 37)),
                    new DungeonConnector("east_out", Direction.EAST, new BlockPos(37, 1, 18), new BlockPos(37, 2, 19))
            )
    );

    /**
     * Both connectors sit on the WEST face (x = 0), one at y = 1 (below_out) and one at y = 21
     * (above_in), so the piece links two heights through one side. The third integer is 36 here,
     * and the connector z values 8 to 33 stay under it.
     */
    private static final DungeonPiece ROOM_1_WEST = new DungeonPiece(
            id("dg_room1_ww"),
            DungeonPiece.Kind.ROOM,
            38, 24, 36, 10,
            List.of(
                    new DungeonConnector("below_out", Direction.WEST, new BlockPos(0, 1, 8), new BlockPos(0, 2, 9)),
                    new DungeonConnector("above_in", Direction.WEST, new BlockPos(0, 21, 32), new BlockPos(0, 22, 33))
            )
    );
    /**
     * The first and third integers are swapped relative to ROOM_1_WEST (36 and 38); both north
     * connectors sit on z = 0 at x values 26 and 2, both under 36.
     */
    private static final DungeonPiece ROOM_1_NORTH = new DungeonPiece(
            id("dg_room1_north"),
            DungeonPiece.Kind.ROOM,
            36, 24, 38, 10,
            List.of(
                    new DungeonConnector("below_out", Direction.NORTH, new BlockPos(26, 1, 0), new BlockPos(27, 2, 0)),
                    new DungeonConnector("above_in", Direction.NORTH, new BlockPos(2, 21, 0), new BlockPos(3, 22, 0))
            )
    );
    /**
     * Both connectors sit on x = 37, at z = 26 for the low one and z = 2 for the high one, both
     * under the third integer 36.
     */
    private static final DungeonPiece ROOM_1_EAST = new DungeonPiece(
            id("dg_room1_east"),
            DungeonPiece.Kind.ROOM,
            38, 24, 36, 10,
            List.of(
                    new DungeonConnector("below_out", Direction.EAST, new BlockPos(37, 1, 26), new BlockPos(37, 2, 27)),
                    new DungeonConnector("above_in", Direction.EAST, new BlockPos(37, 21, 2), new BlockPos(37, 22, 3))
            )
    );
    /**
     * Both connectors sit on z = 37, at x = 8 for the low one and x = 32 for the high one, both
     * under the first integer 36.
     */
    private static final DungeonPiece ROOM_1_SOUTH = new DungeonPiece(
            id("dg_room1_south"),
            DungeonPiece.Kind.ROOM,
            36,24,38, 10,
            List.of(
                    new DungeonConnector("below_out", Direction.SOUTH, new BlockPos(8, 1, 37), new BlockPos(9, 2, 37)),
                    new DungeonConnector("above_in", Direction.SOUTH, new BlockPos(32, 21, 37), new BlockPos(33, 22, 37))
            )
    );

    /**
     * One connector is at floor height (below_out, west face, y = 1) and four are at y = 20, one
     * on each face, so this piece can branch out in every direction at its upper level.
     */
    private static final DungeonPiece ROOM_2_NSWE = new DungeonPiece(
            id("dg_room2_nswe"),
            DungeonPiece.Kind.ROOM,
            38, 23, 38, 9,
            List.of(
                    new DungeonConnector("below_out", Direction.WEST, new BlockPos(0, 1, 17), new BlockPos(0, 2, 18)),
                    new DungeonConnector("above_west", Direction.WEST, new BlockPos(0,20,9), new BlockPos(0, 21, 10)),
                    new DungeonConnector("above_north", Direction.NORTH, new BlockPos(27,20,0), new BlockPos(28, 21, 0)),
                    new DungeonConnector("above_east", Direction.EAST, new BlockPos(37,20, 27), new BlockPos(37, 21, 28)),
                    new DungeonConnector("above_south", Direction.SOUTH, new BlockPos(9,20,37), new BlockPos(10, 21, 37))
            )
    );
    /**
     * The mirror of ROOM_2_NSWE's layout: one connector at y = 27 on the south face and four lower
     * ones, one per face, at differing heights (west y = 6, north and east y = 3, south y = 1).
     */
    private static final DungeonPiece ROOM_3_NSWE = new DungeonPiece(
            id("dg_room3_nswe"),
            DungeonPiece.Kind.ROOM,
            38, 30, 38, 10,
            List.of(
                    new DungeonConnector("above_south", Direction.SOUTH, new BlockPos(16, 27, 37), new BlockPos(17, 28, 37)),
                    new DungeonConnector("below_west", Direction.WEST, new BlockPos(0, 6, 1), new BlockPos(0, 7, 2)),
                    new DungeonConnector("below_north", Direction.NORTH, new BlockPos(8, 3, 0), new BlockPos(9, 4, 0)),
                    new DungeonConnector("below_east", Direction.EAST, new BlockPos(37, 3, 1), new BlockPos(37, 4, 2)),
                    new DungeonConnector("below_south", Direction.SOUTH, new BlockPos(20, 1, 37), new BlockPos(21, 2, 37))
            )
    );
    /**
     * The four sculk pieces share the integers 38, 18, 38, 6 and have five connectors each: one at
     * y = 15 on the face their name gives, plus four at y = 1, one per face. Here the upper one is
     * on the south face, z = 37.
     */
    private static final DungeonPiece SCULK_SOUTH = new DungeonPiece(
            id("dg_sculk_south"),
            DungeonPiece.Kind.ROOM,
            38, 18, 38, 6,
            List.of(
                    new DungeonConnector("above_south", Direction.SOUTH, new BlockPos(32,15,37), new BlockPos(33, 16, 37)),
                    new DungeonConnector("below_west", Direction.WEST, new BlockPos(0,1,29), new BlockPos(0,2,30)),
                    new DungeonConnector("below_north", Direction.NORTH, new BlockPos(25,1,0), new BlockPos(26,2,0)),
                    new DungeonConnector("below_east", Direction.EAST, new BlockPos(37,1,18), new BlockPos(37,2,19)),
                    new DungeonConnector("below_south", Direction.SOUTH, new BlockPos(31,1,37), new BlockPos(32,2,37))
            )
    );
    /**
     * The upper connector is on the west face at y = 15, which leaves two WEST connectors in this
     * piece, at z = 32 and z = 31.
     */
    private static final DungeonPiece SCULK_WEST = new DungeonPiece(
            id("dg_sculk_west"),
            DungeonPiece.Kind.ROOM,
            38, 18, 38, 6,
            List.of(
                    new DungeonConnector("above_west", Direction.WEST, new BlockPos(0,15,32), new BlockPos(0,16,33)),
                    new DungeonConnector("below_west", Direction.WEST, new BlockPos(0,1,31), new BlockPos(0,2,32)),
                    new DungeonConnector("below_north", Direction.NORTH, new BlockPos(7,1,0), new BlockPos(8,2,0)),
                    new DungeonConnector("below_east", Direction.EAST, new BlockPos(37,1,25), new BlockPos(37,2,26)),
                    new DungeonConnector("below_south", Direction.SOUTH, new BlockPos(18,1,37), new BlockPos(19,2,37))
            )
    );
    /**
     * The upper connector is on the north face at y = 15, x = 4, next to below_north at x = 5 on
     * the same face.
     */
    private static final DungeonPiece SCULK_NORTH = new DungeonPiece(
            id("dg_sculk_north"),
            DungeonPiece.Kind.ROOM,
            38, 18, 38, 6,
            List.of(
                    new DungeonConnector("above_north", Direction.NORTH, new BlockPos(4,15,0), new BlockPos(5,16,0)),
                    new DungeonConnector("below_west", Direction.WEST, new BlockPos(0,1,18), new BlockPos(0,2,19)),
                    new DungeonConnector("below_north", Direction.NORTH, new BlockPos(5,1,0), new BlockPos(6,2,0)),
                    new DungeonConnector("below_east", Direction.EAST, new BlockPos(37,1,7), new BlockPos(37,2,8)),
                    new DungeonConnector("below_south", Direction.SOUTH, new BlockPos(11,1,37), new BlockPos(12,2,37))
            )
    );
    /**
     * The upper connector is on the east face at y = 15, z = 4, next to below_east at z = 5 on the
     * same face.
     */
    private static final DungeonPiece SCULK_EAST = new DungeonPiece(
            id("dg_sculk_east"),
            DungeonPiece.Kind.ROOM,
            38, 18, 38, 6,
            List.of(
                    new DungeonConnector("above_east", Direction.EAST, new BlockPos(37,15,4), new BlockPos(37,16,5)),
                    new DungeonConnector("below_west", Direction.WEST, new BlockPos(0,1,11), new BlockPos(0,2,12)),
                    new DungeonConnector("below_north", Direction.NORTH, new BlockPos(18,1,0), new BlockPos(19,2,0)),
                    new DungeonConnector("below_east", Direction.EAST, new BlockPos(37,1,5), new BlockPos(37,2,6)),
                    new DungeonConnector("below_south", Direction.SOUTH, new BlockPos(29,1,37), new BlockPos(30,2,37))
            )
    );
    /**
     * A straight north–south pass at floor height; the north opening starts at x = 17 and the
     * south one at x = 18, so the two are offset by one block.
     */
    private static final DungeonPiece GARDEN_2NS = new DungeonPiece(
            id("dg_garden_ns"),
            DungeonPiece.Kind.ROOM,
            38, 10, 38, 1,
            List.of(
                    new DungeonConnector("north_path", Direction.NORTH, new BlockPos(17, 1, 0), new BlockPos(18, 2, 0)),
                    new DungeonConnector("south_path", Direction.SOUTH, new BlockPos(18, 1, 37), new BlockPos(19, 2, 37))
            )
    );
    /**
     * A straight west–east pass; the west opening starts at z = 18 and the east one at z = 17,
     * offset by one block the other way.
     */
    private static final DungeonPiece GARDEN_2EW = new DungeonPiece(
            id("dg_garden_ew"),
            DungeonPiece.Kind.ROOM,
            38, 10, 38, 1,
            List.of(
                    new DungeonConnector("west_path", Direction.WEST, new BlockPos(0, 1, 18), new BlockPos(0, 2, 19)),
                    new DungeonConnector("east_path", Direction.EAST, new BlockPos(37, 1, 17), new BlockPos(37, 2, 18))
            )
    );

    /**
     * The black and white treasure rooms have identical integers and connectors, one centred at y
     * = 1 on each face, and differ only in their id.
     */
    private static final DungeonPiece TREASURE_ROOM_BLACK_NSWE = new DungeonPiece(
            id("dg_treasure_room_black_nswe"),
            DungeonPiece.Kind.ROOM,
            38, 24, 38, 1,
            List.of(
                    new DungeonConnector("west_path", Direction.WEST, new BlockPos(0,1,18), new BlockPos(0,2,19)),
                    new DungeonConnector("north_path", Direction.NORTH, new BlockPos(18,1,0), new BlockPos(19,2,0)),
                    new DungeonConnector("east_path", Direction.EAST, new BlockPos(37,1,18), new BlockPos(37,2,19)),
                    new DungeonConnector("south_path", Direction.SOUTH, new BlockPos(18,1,37), new BlockPos(19,2,37))
            )
    );
    private static final DungeonPiece TREASURE_ROOM_WHITE_NSWE = new DungeonPiece(
            id("dg_treasure_room_white_nswe"),
            DungeonPiece.Kind.ROOM,
            38, 24, 38, 1,
            List.of(
                    new DungeonConnector("west_path", Direction.WEST, new BlockPos(0,1,18), new BlockPos(0,2,19)),
                    new DungeonConnector("north_path", Direction.NORTH, new BlockPos(18,1,0), new BlockPos(19,2,0)),
                    new DungeonConnector("east_path", Direction.EAST, new BlockPos(37,1,18), new BlockPos(37,2,19)),
                    new DungeonConnector("south_path", Direction.SOUTH, new BlockPos(18,1,37), new BlockPos(19,2,37))
            )
    );

    /**
     * west_in is at floor height y = 1, while north_out and south_out sit one block higher at y =
     * 2 and near the x = 37 edge (x = 33 and 34).
     */
    private static final DungeonPiece PUZZLE1_NSWE = new DungeonPiece(
            id("dg_puzzle1_nswe"),
            DungeonPiece.Kind.ROOM,
            38, 16, 38, 10,
            List.of(
                    new DungeonConnector("west_in", Direction.WEST, new BlockPos(0, 1, 18), new BlockPos(0, 2, 19)),
                    new DungeonConnector("north_out", Direction.NORTH, new BlockPos(33, 2, 0), new BlockPos(34, 3, 0)),
                    new DungeonConnector("east_out", Direction.EAST, new BlockPos(36, 1, 17), new BlockPos(36, 2, 18)),
                    new DungeonConnector("south_out", Direction.SOUTH, new BlockPos(33, 2, 37), new BlockPos(34, 3, 37))
            )
    );
    /**
     * The four parkour pieces share the integers 38, 36, 38, 21 and have three connectors each on
     * three different faces, at three heights: lower at y = 1, floor at y = 21 and upper at y =
     * 31. Each variant rotates which faces those heights use.
     */
    private static final DungeonPiece PARKOUR_EWN = new DungeonPiece(
            id("dg_parkour_ewn"),
            DungeonPiece.Kind.ROOM,
            38, 36, 38, 21,
            List.of(
                    new DungeonConnector("floor_north", Direction.NORTH, new BlockPos(18, 21, 0), new BlockPos(19, 22, 0)),
                    new DungeonConnector("upper_east", Direction.EAST, new BlockPos(37, 31, 18), new BlockPos(37, 32, 19)),
                    new DungeonConnector("lower_west", Direction.WEST, new BlockPos(0, 1, 18), new BlockPos(0, 2, 19))
            )
    );
    /**
     * Floor on east, upper on south, lower on north.
     */
    private static final DungeonPiece PARKOUR_SNE = new DungeonPiece(
            id("dg_parkour_sne"),
            DungeonPiece.Kind.ROOM,
            38, 36, 38, 21,
            List.of(
                    new DungeonConnector("floor_east", Direction.EAST, new BlockPos(37, 21, 18), new BlockPos(37, 22, 19)),
                    new DungeonConnector("upper_south", Direction.SOUTH, new BlockPos(18, 31, 37), new BlockPos(19, 32, 37)),
                    new DungeonConnector("lower_north", Direction.NORTH, new BlockPos(18, 1, 0), new BlockPos(19, 2, 0))
            )
    );
    /**
     * Floor on south, upper on west, lower on east.
     */
    private static final DungeonPiece PARKOUR_WES = new DungeonPiece(
            id("dg_parkour_wes"),
            DungeonPiece.Kind.ROOM,
            38, 36, 38, 21,
            List.of(
                    new DungeonConnector("floor_south", Direction.SOUTH, new BlockPos(18, 21, 37), new BlockPos(19, 22, 37)),
                    new DungeonConnector("upper_west", Direction.WEST, new BlockPos(0, 31, 18), new BlockPos(0, 32, 19)),
                    new DungeonConnector("lower_east", Direction.EAST, new BlockPos(37, 1, 18), new BlockPos(37, 2, 19))
            )
    );

    /**
     * Floor on west, upper on north, lower on south.
     */
    private static final DungeonPiece PARKOUR_NSW = new DungeonPiece(
            id("dg_parkour_nsw"),
            DungeonPiece.Kind.ROOM,
            38, 36, 38, 21,
            List.of(
                    new DungeonConnector("floor_west", Direction.WEST, new BlockPos(0, 21, 18), new BlockPos(0, 22, 19)),
                    new DungeonConnector("upper_north", Direction.NORTH, new BlockPos(18, 31, 0), new BlockPos(19, 32, 0)),
                    new DungeonConnector("lower_south", Direction.SOUTH, new BlockPos(18, 1, 37), new BlockPos(19, 2, 37))
            )
    );

    /**
     * The tallest piece, with 69 as its second integer; its highest connectors at y = 64 to 65
     * stay under that. List.of keeps the written order, so the index groups named in the inner
     * comments hold only while entries are not reordered or inserted.
     */
    private static final DungeonPiece STEPPES_NSWE = new DungeonPiece(
            id("dg_lowersteppes_nswe"),
            DungeonPiece.Kind.ROOM,
            38, 69, 38, 31,
            List.of(
                    // Lower connectors (index 0-3)
                    new DungeonConnector("lower_west", Direction.WEST, new BlockPos(0,1,18), new BlockPos(0,2,19)),
                    new DungeonConnector("lower_north", Direction.NORTH, new BlockPos(18,1,0), new BlockPos(19,2,0)),
                    new DungeonConnector("lower_east", Direction.EAST, new BlockPos(37,1,12), new BlockPos(37,2,13)),
                    new DungeonConnector("lower_south", Direction.SOUTH, new BlockPos(21,1,37), new BlockPos(22,2,37)),

                    // Mid connectors (index 4-5)
                    new DungeonConnector("lower_west_2", Direction.WEST, new BlockPos(0,21,19), new BlockPos(0, 22, 20)),
                    new DungeonConnector("lower_east_2", Direction.EAST, new BlockPos(37,30,24), new BlockPos(37, 31, 25)),

                    // Upper connectors (index 6-11)
                    new DungeonConnector("above_west", Direction.WEST, new BlockPos(0,39,4), new BlockPos(0, 40, 5)),
                    new DungeonConnector("above_south", Direction.SOUTH, new BlockPos(13,45,37), new BlockPos(14, 46, 37)),
                    new DungeonConnector("above_west_2", Direction.WEST, new BlockPos(0,64,24), new BlockPos(0, 65, 25)),
                    new DungeonConnector("above_north", Direction.NORTH, new BlockPos(17,64,0), new BlockPos(18, 65, 0)),
                    new DungeonConnector("above_east", Direction.EAST, new BlockPos(37,64,24), new BlockPos(37, 65, 25)),
                    new DungeonConnector("above_south_2", Direction.SOUTH, new BlockPos(19,64,37), new BlockPos(20, 65, 37))
            )
    );


    /**
     * A dead end with a single connector on the south face. Its kind is ROOM, not a separate kind,
     * so boss rooms are told apart only by being in bossRooms().
     */
    private static final DungeonPiece BOSSROOM1_SOUTH = new DungeonPiece(
            id("dg_bossroom1_s"),
            DungeonPiece.Kind.ROOM,
            38, 21, 38, 1,
            List.of(
                    new DungeonConnector("south_in", Direction.SOUTH, new BlockPos(18, 1, 37), new BlockPos(19, 2, 37))
            )
    );

    /**
     * A dead end with a single north connector at y = 2 and x = 19..20, one block higher and one
     * block over from the centred 18..19 pair used by most pieces.
     */
    private static final DungeonPiece BOSSROOM2_NORTH = new DungeonPiece(
            id("dg_bossroom2_n"),
            DungeonPiece.Kind.ROOM,
            38, 22, 38, 2,
            List.of(
                    new DungeonConnector("north_in", Direction.NORTH, new BlockPos(19, 2, 0), new BlockPos(20, 3, 0))
            )
    );

    /**
     * Private so the class is never instantiated; all access is through the static methods.
     */
    private DungeonPieceRegistry() {
    }

    /**
     * Each accessor returns the shared static instance itself, so repeated calls give the same
     * object and == comparisons between them hold.
     */
    public static DungeonPiece entrance() {
        return ENTRAN_3STEPS;
    }

    public static DungeonPiece mazeWestSouth() {
        return MAZE_W2S;
    }

    public static DungeonPiece mazeNorthWest() {
        return MAZE_N2W;
    }

    public static DungeonPiece mazeNorthEast() {
        return MAZE_N2E;
    }

    public static DungeonPiece mazeEastNorth() {
        return MAZE_E2N;
    }

    public static DungeonPiece mazeSouthEast() {
        return MAZE_E2S;
    }

    public static DungeonPiece room1West() {
        return ROOM_1_WEST;
    }

    public static DungeonPiece room1North() {
        return ROOM_1_NORTH;
    }

    public static DungeonPiece room1East() {
        return ROOM_1_EAST;
    }

    public static DungeonPiece room1South() {
        return ROOM_1_SOUTH;
    }

    public static DungeonPiece room2Nswe() {
        return ROOM_2_NSWE;
    }

    public static DungeonPiece room3Nswe() {
        return ROOM_3_NSWE;
    }

    public static DungeonPiece sculkSouth() {
        return SCULK_SOUTH;
    }

    public static DungeonPiece sculkWest() {
        return SCULK_WEST;
    }

    public static DungeonPiece sculkNorth() {
        return SCULK_NORTH;
    }

    public static DungeonPiece sculkEast() {
        return SCULK_EAST;
    }

    public static DungeonPiece gardenNs() {
        return GARDEN_2NS;
    }

    public static DungeonPiece gardenEw() {
        return GARDEN_2EW;
    }


    public static DungeonPiece treasureRoomBlackNswe() {
        return TREASURE_ROOM_BLACK_NSWE;
    }

    public static DungeonPiece treasureRoomWhiteNswe() {
        return TREASURE_ROOM_WHITE_NSWE;
    }


    public static DungeonPiece puzzle1Nswe() { return PUZZLE1_NSWE; }

    public static DungeonPiece parkourEwn() {
        return PARKOUR_EWN;
    }

    public static DungeonPiece parkourSne() {
        return PARKOUR_SNE;
    }

    public static DungeonPiece parkourWes() {
        return PARKOUR_WES;
    }

    public static DungeonPiece parkourNsw() {
        return PARKOUR_NSW;
    }

    public static DungeonPiece steppesNswe() {
        return STEPPES_NSWE;
    }

    /**
     * Builds a new ResourceLocation on each call, imode:dungeon/dg_uppersteppes_nswe; no
     * DungeonPiece in this class carries that id, so only the location is offered.
     */
    public static ResourceLocation steppesUpperStructureId() {
        return id("dg_uppersteppes_nswe");
    }

    public static DungeonPiece bossRoom1South() { return BOSSROOM1_SOUTH; }
    public static DungeonPiece bossRoom2North() { return BOSSROOM2_NORTH; }

    /**
     * Alias: returns the same MAZE_W2S instance as mazeWestSouth().
     */
    public static DungeonPiece mazeStackWestSouth() {
        return MAZE_W2S;
    }

    /**
     * Alias: returns ROOM_1_EAST, the same instance as room1East() and room1TopInEastOut().
     */
    public static DungeonPiece room1EastBottom() {
        return ROOM_1_EAST;
    }

    /**
     * Alias: returns the same ROOM_1_WEST instance as room1West().
     */
    public static DungeonPiece room1WestDownOut() {
        return ROOM_1_WEST;
    }

    /**
     * Alias: returns ROOM_1_EAST as well, so this and room1EastBottom() are the same object.
     */
    public static DungeonPiece room1TopInEastOut() {
        return ROOM_1_EAST;
    }

    /**
     * Alias: returns the same ROOM_1_NORTH instance as room1North().
     */
    public static DungeonPiece room1NorthDownOut() {
        return ROOM_1_NORTH;
    }

    /**
     * Returns ROOM_1_SOUTH, the same instance as room1South().
     */
    public static DungeonPiece room1TopIn() {
        return ROOM_1_SOUTH;
    }

    /**
     * Returns a new unmodifiable list of 25 pieces on each call: every piece except the entrance
     * and the two boss rooms, each once, in a fixed order. Anything that picks by index depends on
     * this order, and a new piece must be added here by hand.
     */
    public static List<DungeonPiece> normalRooms() {
        return List.of(
                MAZE_W2S,
                MAZE_N2W,
                MAZE_N2E,
                MAZE_E2N,
                MAZE_E2S,
                GARDEN_2NS,
                GARDEN_2EW,
                ROOM_1_WEST,
                ROOM_1_NORTH,
                ROOM_1_EAST,
                ROOM_1_SOUTH,
                ROOM_2_NSWE,
                ROOM_3_NSWE,
                SCULK_SOUTH,
                SCULK_WEST,
                SCULK_NORTH,
                SCULK_EAST,
                TREASURE_ROOM_BLACK_NSWE,
                TREASURE_ROOM_WHITE_NSWE,
                PUZZLE1_NSWE,
                PARKOUR_EWN,
                PARKOUR_SNE,
                PARKOUR_WES,
                PARKOUR_NSW,
                STEPPES_NSWE
        );
    }

    /**
     * Unmodifiable list of the two boss rooms, BOSSROOM1_SOUTH first.
     */
    public static List<DungeonPiece> bossRooms() { return List.of(BOSSROOM1_SOUTH, BOSSROOM2_NORTH); }

    /**
     * Returns 28 pieces: the entrance, then the same 25 as normalRooms() in the same order, then
     * both boss rooms. These lists are written out separately, so a piece added to one must also
     * be added to the other.
     */
    public static List<DungeonPiece> all() {
        return List.of(
                ENTRAN_3STEPS,
                MAZE_W2S,
                MAZE_N2W,
                MAZE_N2E,
                MAZE_E2N,
                MAZE_E2S,
                GARDEN_2NS,
                GARDEN_2EW,
                ROOM_1_WEST,
                ROOM_1_NORTH,
                ROOM_1_EAST,
                ROOM_1_SOUTH,
                ROOM_2_NSWE,
                ROOM_3_NSWE,
                SCULK_SOUTH,
                SCULK_WEST,
                SCULK_NORTH,
                SCULK_EAST,
                TREASURE_ROOM_BLACK_NSWE,
                TREASURE_ROOM_WHITE_NSWE,
                PUZZLE1_NSWE,
                PARKOUR_EWN,
                PARKOUR_SNE,
                PARKOUR_WES,
                PARKOUR_NSW,
                STEPPES_NSWE,
                BOSSROOM1_SOUTH,
                BOSSROOM2_NORTH
        );
    }

    /**
     * Fixed at 40, two more than 38, the first and third integer of most pieces here, whose
     * connector coordinates run from 0 to 37.
     */
    public static int gridSize() {
        return 40;
    }

    /**
     * Prefixes the path with "dungeon/" under the "imode" namespace, so id("dg_maze_ws") yields
     * imode:dungeon/dg_maze_ws.
     */
    private static ResourceLocation id(String path) {
        return new ResourceLocation("imode", "dungeon/" + path);
    }
}
