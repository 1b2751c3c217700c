/*
 * Holds the fixed settings of a paid teleport that has not happened yet: the block it started
 * from, the target, the price, and whether moving or taking damage cancels it.
 */
package com.telnenor.gravechestno.util;

import org.bukkit.Location;

public class PendingTeleport {

    private final Location startBlockLoc;
    private final Location target;
    private final double price;

    private final boolean cancelOnMove;
    private final boolean cancelOnDamage;

    /**
     * Holds -1 until taskId(int) stores an id; this is the only field that can change after
     * construction.
     */
    private int taskId = -1;

    public PendingTeleport(Location startBlockLoc, Location target, double price,
                           boolean cancelOnMove, boolean cancelOnDamage) {
        this.startBlockLoc = startBlockLoc;
        this.target = target;
        this.price = price;
        this.cancelOnMove = cancelOnMove;
        this.cancelOnDamage = cancelOnDamage;
    }

    public Location startBlockLoc() { return startBlockLoc; }
    public Location target() { return target; }
    public double price() { return price; }
    public boolean cancelOnMove() { return cancelOnMove; }
    public boolean cancelOnDamage() { return cancelOnDamage; }
    public int taskId() { return taskId; }
    public void taskId(int id) { this.taskId = id; }
}
