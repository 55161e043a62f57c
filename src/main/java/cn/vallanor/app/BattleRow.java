/*
 * Pairs a decoded BattleRecord with a long estimated value for one row.
 */
package cn.vallanor.app;

final class BattleRow {
    final BattleRecord record;
    final long estimated;

    BattleRow(BattleRecord record, long estimated) {
        this.record = record;
        this.estimated = estimated;
    }
}
