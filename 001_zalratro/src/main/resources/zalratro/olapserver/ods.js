// Наборы данных OLAP (ODSNative.DSBase, ODSNative.DSCursor). Запись - массив значений полей.

// Числа храним как double: ODSNative.NativeArray читает их как Double
function num(v) {
    return typeof v == 'number' ? v * 1.0 : v;
}

// Сравнение значений: null меньше всех, числа и даты по величине, остальное как строки
function cmp(a, b) {
    if (a == null || b == null) return (a != null) - (b != null);
    if (a instanceof Date) a = a.getTime();
    if (b instanceof Date) b = b.getTime();
    if (typeof a != 'number' || typeof b != 'number') {
        a = String(a);
        b = String(b);
    }
    return a < b ? -1 : a > b ? 1 : 0;
}

// Номера полей names (через ';') в списке columns (через ';'), без учета регистра
function fieldIndexes(columns, names) {
    var cols = columns.toUpperCase().split(';');
    return names.split(';').map(function(n) { return cols.indexOf(n.trim().toUpperCase()); });
}

function DSBase() {
    this.records = [];
    this.defs = [];     //значения по умолчанию полей {v, notNull}
}

DSBase.prototype = {
    // Добавить строки rowdata из JSON пакета DataPacket (даты записаны как d(мс,yyyyMMddHHmmss))
    AppendData: function(json) {
        var rows = JSON.parse(json.replace(/"(?:[^"\\]|\\.)*"|\bd\((-?\d+),\d+\)/g, function(s, t) {
            return t ? '{"$d":' + t + '}' : s;
        })).rowdata;
        for (var i = 0; i < rows.length; i++) {
            while (this.defs.length < rows[i].length) this.defs.push({v: null});
            var r = this.NewRecord();
            rows[i].forEach(function(v, j) { r[j] = v != null && v.$d != null ? new Date(v.$d) : num(v); });
            this.records.push(r);
        }
    },
    GetData: function() {
        return this.records;
    },
    AddColumn: function(defValue, notNull) {
        var i = this.defs.push({v: num(defValue), notNull: notNull}) - 1;
        for (var k = 0; k < this.records.length; k++) this.records[k][i] = this.defs[i].v;
    },
    // Запись с суммами по отмеченным полям
    GetSumma: function(fields) {
        var s = this.NewRecord();
        for (var i = 0; i < fields.length; i++) if (fields[i]) {
            s[i] = null;
            for (var k = 0; k < this.records.length; k++) {
                var v = this.records[k][i];
                if (v != null) s[i] = num((s[i] == null ? 0 : s[i]) + v);
            }
        }
        return s;
    },
    Append: function(record) {
        this.defs.forEach(function(d, i) { if (record[i] === undefined || d.notNull && record[i] == null) record[i] = d.v; });
        this.records.push(record);
    },
    GetRecordCount: function() {
        return this.records.length;
    },
    CreateCursor: function() {
        return new DSCursor(this);
    },
    NewRecord: function() {
        return this.defs.map(function(d) { return d.v; });
    },
    // Группировка по ключевым полям с суммированием показателей (ИМЯ=ПОЛЕ_РАЗВОРОТА: разворот тоже ключ)
    groupData: function(columns, keys, aggregates) {
        var ks = keys.split(';'), ss = [], groups = {};
        aggregates.split(';').forEach(function(a) {
            a = a.split('=');
            ss.push(a[0]);
            if (a[1] && a[1].trim().charAt(0) != "'") ks.push(a[1]);
        });
        ks = fieldIndexes(columns, ks.join(';'));
        ss = fieldIndexes(columns, ss.join(';'));
        this.records = this.records.filter(function(r) {
            var key = JSON.stringify(ks.map(function(i) { return r[i]; })), g = groups[key];
            if (!g) {
                groups[key] = r;
                return true;
            }
            ss.forEach(function(i) { if (r[i] != null) g[i] = num((g[i] == null ? 0 : g[i]) + r[i]); });
            return false;
        });
    }
};

// Курсор: отбор по фильтру и сортировка по индексу выполняются заново при переходе в начало/конец
function DSCursor(base) {
    this.base = base;
    this.filter = '';
    this.conds = [];
    this.index = [];
    this.view = [];
    this.pos = -1;
}

DSCursor.prototype = {
    SetIndexOnFields: function(columns, index, order, sort) {
        this.index = fieldIndexes(columns, index);
    },
    DeleteRecord: function() {
        var r = this.view.splice(this.pos--, 1)[0], rs = this.base.records;
        rs.splice(rs.indexOf(r), 1);
    },
    // Фильтр вида: поле=1 and поле<>'строка' ...
    SetFilterByExpr: function(columns, expr) {
        var conds = this.conds = [];
        this.filter = expr;
        expr.replace(/(?:and\s+)?([^\s=<>]+)\s*(<>|=)\s*('(?:[^']|'')*'|[^\s']+)/gi, function(s, f, op, v) {
            conds.push({i: fieldIndexes(columns, f)[0], ne: op == '<>',
                v: v.charAt(0) == "'" ? v.slice(1, -1).replace(/''/g, "'") : Number(v)});
        });
    },
    GetFilterStr: function() {
        return this.filter;
    },
    First: function() {
        this.BeforeFirst();
        return this.Next();
    },
    BeforeFirst: function() {
        var conds = this.conds, ix = this.index;
        this.view = this.base.records.filter(function(r) {
            return conds.every(function(c) { return (cmp(r[c.i], c.v) == 0) != c.ne; });
        });
        this.view.sort(function(a, b) {
            for (var k = 0, d = 0; k < ix.length && !d; k++) d = cmp(a[ix[k]], b[ix[k]]);
            return d;
        });
        this.pos = -1;
    },
    Last: function() {
        this.AfterLast();
        return this.Prior();
    },
    AfterLast: function() {
        this.BeforeFirst();
        this.pos = this.view.length;
    },
    Next: function() {
        if (this.pos < this.view.length) this.pos++;
        return this.pos < this.view.length;
    },
    Prior: function() {
        if (this.pos >= 0) this.pos--;
        return this.pos >= 0;
    },
    GetCurrentRecord: function() {
        return this.view[this.pos];
    },
    UpdateField: function(fieldIndex, value) {
        this.view[this.pos][fieldIndex] = num(value);
    },
    GetData: function() {
        this.BeforeFirst();
        return this.view;
    }
};

function getODS() {
    return {newDSBase: function() { return new DSBase(); }};
}
