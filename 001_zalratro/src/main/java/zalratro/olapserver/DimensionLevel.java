/*
 * Builds the rows of a hierarchical rollup: each instance holds one output record for one group at
 * one dimension level, with the chain of open groups kept in a shared stack. A level is created
 * from a buffer record, which gives it its key and a sort code taken from the shared counter.
 * putSummary adds detail values into the deepest level. commit then adds its totals into the
 * parent level and writes the record, along with any add-in rows, to the data base. When totals
 * are on, commit also adds top-level groups into the grand-total record.
 */
package zalratro.olapserver;

import java.util.Stack;

class DimensionLevel {

    /**
     * Stack of the currently open levels from outermost to innermost; commit treats the entry at
     * size-2 as the parent, so this level must be on top when commit runs.
     */
    Stack<DimensionLevel> owner;
    ODSNative.NativeArray record;
    ODSNative.NativeArray buffrecord;
    DimensionProperty property;
    
    String key;
    
    int level;
    /**
     * Sort code of this group's row; child rows and add-in rows store it as their parent code.
     */
    private int currCode;

    /**
     * Parallel arrays: entry i maps the buffer column of info field i to its column in the data
     * record.
     */
    final int[] infoFieldListBufIdx;
    final int[] infoFieldListDataIdx;
    /**
     * Deepest level; putSummary only accumulates when level equals it.
     */
    final int lastLevel;

    final ODSNative outer;

    DimensionLevel(ODSNative outer, DimensionProperty property, int level,
                   int[] infoFieldListBufIdx, int[] infoFieldListDataIdx, int lastLevel) throws Exception {

        this.outer = outer;
        this.infoFieldListBufIdx = infoFieldListBufIdx;
        this.infoFieldListDataIdx = infoFieldListDataIdx;
        this.lastLevel = lastLevel;

        this.property = property;
        this.level = level;
        // New record with its dimension-name columns cleared, so fields of deeper dimensions start
        // out empty.
        record = new ODSNative.NativeArray(outer.data.base.NewRecord());
        outer.clearDimensionNames(record);
    }

    DimensionLevel(ODSNative outer, DimensionProperty property, ODSNative.NativeArray buffRecord, int level,
                  int[] infoFieldListBufIdx, int[] infoFieldListDataIdx, int lastLevel) throws Exception {
        this(outer, property, level, infoFieldListBufIdx, infoFieldListDataIdx, lastLevel);
        buffrecord = buffRecord;
        key = buffRecord.getString(property.bufFieldIndex);
        // A null key is stored as an empty string so the dimension column is never left unset.
        record.put(property.fieldIndex, key != null ? key : "");
        // Pre-increment: with currentSortCode at 7, this group gets code 8.
        outer.currentSortCode++;
        currCode = outer.currentSortCode;
    }

    // Wraps an existing record (used for accumulating the grand total)
    DimensionLevel(ODSNative outer, ODSNative.NativeArray record,
                    int[] infoFieldListBufIdx, int[] infoFieldListDataIdx, int lastLevel) throws Exception {

        this.outer = outer;
        this.infoFieldListBufIdx = infoFieldListBufIdx;
        this.infoFieldListDataIdx = infoFieldListDataIdx;
        this.lastLevel = lastLevel;

        this.record = record;
    }
    
    public void commit(ODSNative.NativeArray rec) throws Exception {
        // Parent index; it is negative for the outermost level, so no parent roll-up or parent
        // code is written.
        int prior = owner.size()-2;
        if (prior >= 0) 
            owner.get(prior).copySummary(this);
        
        // Info fields are copied from the given record at commit time, so they hold that record's
        // values.
        for (int i = 0; i < outer.infoFieldList.size(); i++) {
            Object v = rec.get(infoFieldListBufIdx[i]);
            record.put(infoFieldListDataIdx[i], v);            
        }

        record.put(outer.SORTINDEXFLDNAME_IDX, currCode);
        if (prior >= 0) 
            record.put(outer.PARENTCODEFLDNAME_IDX, owner.get(prior).currCode);            
        record.put(outer.LEVELFLDNAME_IDX, level);
        record.put(outer.NOTSUMMARYFLDNAME_IDX, 0);
        record.put(outer.LEVELCONTROLFLDNAME_IDX, "");
        record.put(outer.OPENLEVELFLAGFLDNAME_IDX, outer.getStatusLevel(level));
        record.put(outer.SEQADDINFLDNAME_IDX, 0);
        record.put(outer.SEQGROUPFLDNAME_IDX, outer.recGroupCounter);
        
        // Write order is before-add-ins, then the group row, then after-add-ins, then detail
        // add-ins; all of them share the current recGroupCounter, which is only advanced
        // afterwards.
        addInRows(true, prior);
        outer.data.base.Append(record.handle);
        addInRows(false, prior);
        addInRowsDetail(prior);
        
        outer.recGroupCounter++;
        
        if (outer.total && level == outer.getTopLevel()) {
            
            // Wraps the total record just to reuse copySummary, which reads only outer and the
            // record.
            new DimensionLevel(outer, outer.totalrec, infoFieldListBufIdx,
               infoFieldListDataIdx, lastLevel).copySummary(this);
        }        
    }

    public void commit() throws Exception {
        commit(buffrecord);
    }

    /**
     * Add-ins placed before the row match saBefore or saBoth; add-ins placed after it match
     * saAfter or saInnerBoth.
     */
    private void addInRows(boolean before, int prior) throws Exception {
        for (AddInRow addin : property.addRows) {
            
            for (int idx = 0; idx < addin.count; idx++) {
                if (before && (addin.seq == AddInRow.SequationAddIn.saBefore || addin.seq == AddInRow.SequationAddIn.saBoth) ||
                    !before && (addin.seq == AddInRow.SequationAddIn.saAfter || addin.seq == AddInRow.SequationAddIn.saInnerBoth)) {
                    ODSNative.NativeArray addrecord = new ODSNative.NativeArray(outer.data.base.NewRecord());
                    copyDimensionName(addrecord);

                    outer.currentSortCode++;
                    addrecord.put(outer.SORTINDEXFLDNAME_IDX, outer.currentSortCode);
                    if (prior >= 0) 
                        addrecord.put(outer.PARENTCODEFLDNAME_IDX, owner.get(prior).currCode);            
                    addrecord.put(outer.NOTSUMMARYFLDNAME_IDX, addin.toTotal ? 0 : 1);
                    addrecord.put(outer.LEVELFLDNAME_IDX, level);
                    addrecord.put(outer.OPENLEVELFLAGFLDNAME_IDX, ODSNative.OL_DISABLED);
                    // Before rows count downwards and after rows count upwards: with a count of 2,
                    // before rows get -1 and -2, after rows get 1 and 2.
                    addrecord.put(outer.SEQADDINFLDNAME_IDX, before ? -idx - 1 : idx + 1);
                    addrecord.put(outer.SEQGROUPFLDNAME_IDX, outer.recGroupCounter);
                    outer.data.base.Append(addrecord.handle);
                }
            }
        }
    }

    /**
     * Emits detail add-ins for saAfterDetail, saBoth and saInnerBoth, so saBoth also produces
     * before rows and saInnerBoth also produces after rows.
     */
    private void addInRowsDetail(int prior) throws Exception {
        for (AddInRow addin : property.addRows) {
            if (addin.seq != AddInRow.SequationAddIn.saAfterDetail && addin.seq != AddInRow.SequationAddIn.saBoth && addin.seq != AddInRow.SequationAddIn.saInnerBoth) 
                continue;
            for (int idx = 0; idx < addin.count; idx++) {
                ODSNative.NativeArray addrecord = new ODSNative.NativeArray(outer.data.base.NewRecord());
                copyDimensionName(addrecord);
                // When a deeper dimension exists, its field is blanked so the add-in row does not
                // carry a next-level name.
                if (level < outer.dimensionList.size()) {
                    DimensionProperty nextdim = outer.getDimensionProperty(level + 1);
                    addrecord.put(nextdim.fieldIndex, "");
                }
                outer.currentSortCode++;
                addrecord.put(outer.SORTINDEXFLDNAME_IDX, outer.currentSortCode);
                if (prior >= 0) {
                    addrecord.put(outer.PARENTCODEFLDNAME_IDX, owner.get(prior).currCode);
                }
                addrecord.put(outer.NOTSUMMARYFLDNAME_IDX, addin.toTotal ? 0 : 1);
                addrecord.put(outer.LEVELFLDNAME_IDX, level);
                addrecord.put(outer.OPENLEVELFLAGFLDNAME_IDX, ODSNative.OL_DISABLED);
                addrecord.put(outer.SEQADDINFLDNAME_IDX, idx + 1);
                addrecord.put(outer.SEQGROUPFLDNAME_IDX, outer.recGroupCounter);
                outer.data.base.Append(addrecord.handle);
            }
        }
    }

    /**
     * Copies the key of every open level into its own dimension column, giving add-in rows the
     * same path as the group.
     */
    public void copyDimensionName(ODSNative.NativeArray rec) {
        for (int i = 0; i < owner.size(); i++) {
            DimensionLevel d = owner.get(i);
            try {
                // A failure on one column is swallowed so that the remaining levels are still
                // copied.
                rec.put(d.property.fieldIndex, d.key);
            } catch (Exception e) {
            }                
        }
    }

    /**
     * Accumulates one detail buffer record into this record; null values are skipped.
     */
    final void putSummary(ODSNative.NativeArray rec) throws Exception {
        if (level == lastLevel) {
            for (SummaryProperty p : outer.summaryPropertyList.values()) {
                Object v = rec.get(p.bufSummaryFieldIndex);
                if (v != null) {
                    if (!p.IsConstant()) {
                        // Non-constant summaries go into a horizontal column whose name is built
                        // from the summary index and the record's value in the pivot column; if no
                        // such column exists, the value is dropped, including from the total.
                        String name = outer.formatHorizFieldName(p.summaryIndex, rec.get(p.bufFieldIndex),
                                outer.buffer.columns.get(p.bufFieldIndex));

                        int idx = outer.data.indexColumnByName(name);
                        if (idx >= 0) {
                            record.inc(idx, (Number) v);
                            record.inc(p.totalSummaryFldIndex, (Number) v);
                        }
                    } else {
                        if (v instanceof Number) {
                            record.inc(p.constFieldIndex, (Number) v);
                            record.inc(p.totalSummaryFldIndex, (Number) v);
                        } else {
                            // Non-numeric constant values overwrite the stored value instead of
                            // accumulating.
                            record.put(p.constFieldIndex, v);
                            record.put(p.totalSummaryFldIndex, v);
                        }
                    }
                }
            }
        }        
    }

    /**
     * Adds the summaries of source (a child, or this level into the grand total) into this record,
     * covering every horizontal column and the total column.
     */
    private void copySummary(DimensionLevel source) throws Exception {
        for (SummaryProperty p : outer.summaryPropertyList.values()) {
            if (!p.IsConstant()) {
                for (int i = 0; i < p.summaryFldIndexes.size(); i++) {
                    int idx = p.summaryFldIndexes.get(i);
                    Object v = source.record.get(idx);
                    // An empty string counts as no value, so empty cells are not added.
                    if (v instanceof String && ((String)v).isEmpty()) v = null;
                    if (v != null)
                        record.inc(idx, (Number) v);
                }
                Object v = source.record.get(p.totalSummaryFldIndex);
                if (v != null)
                    record.inc(p.totalSummaryFldIndex, (Number) v);
            } else {
                int idx = p.constFieldIndex;
                Object v = source.record.get(idx);
                if (v != null) {
                    if (v instanceof Number) {
                        record.inc(idx, (Number) v);
                    } else {
                        record.put(idx, v);
                    }
                }
                // For constant summaries the total column is handled separately from the constant
                // column, following the same rule: numbers add up and other values overwrite.
                idx = p.totalSummaryFldIndex;
                v = source.record.get(idx);
                if (v != null) {
                    if (v instanceof Number) {
                        record.inc(idx, (Number) v);
                    } else {
                        record.put(idx, v);
                    }
                }
            }
        }
    }
}
