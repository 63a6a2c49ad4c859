// Helper functions of the behavior scripts (script/Scripts.callHelperFunction): the script
// evaluates to the object holding them; each runs with the scripts' global scope as this.
(function() {
// Names a script property holds for the tool rather than as a behavior property.
var toolOnly = { element: true, freeNodeProperties: true };
return {

    // Sets up the global scope the behavior scripts run in.
    initGlobal: function() {
        this.println = function(x) { java.lang.System.out.println(String(x)); };
    },

    // Imports each named Java package (a java.util.Set of names) into the global scope.
    importPackages: function(packages) {
        var it = packages.iterator();
        while (it.hasNext()) {
            var pkg = Packages;
            var parts = String(it.next()).split('.');
            for (var i = 0; i < parts.length; i++) {
                pkg = pkg[parts[i]];
            }
            importPackage(pkg);
        }
    },

    // Gives a loaded behavior prototype what every behavior has: an id (the script's name without
    // folder and suffix), and init and reset, which default to defaultInit and defaultReset.
    completeBehaviorPrototype: function(proto, name) {
        if (!('id' in proto)) {
            proto.id = String(name).replace(/^.*\//, '').replace(/\.js$/i, '');
        }
        proto.defaultInit = function(element) { };
        proto.defaultReset = function(element) { };
        if (typeof proto.init != 'function') {
            proto.init = function(element) { this.defaultInit(element); };
        }
        if (typeof proto.reset != 'function') {
            proto.reset = function(element) { this.defaultReset(element); };
        }
    },

    // The behavior properties of an instance (own and inherited, functions left out), as a
    // java.util.List of java.util.Map with "name", "value" and "readonly".
    properties: function(instance) {
        var res = new java.util.ArrayList();
        for (var name in instance) {
            var value = instance[name];
            if (typeof value == 'function' || toolOnly[name]) {
                continue;
            }
            var info = new java.util.HashMap();
            info.put('name', String(name));
            info.put('value', value);
            info.put('readonly', 'false');
            res.add(info);
        }
        return res;
    },

    // The node properties the behavior drives itself, listed by the script as freeNodeProperties
    // (one name or an array of names), as a java.util.List of names.
    freeNodeProperties: function(instance) {
        var res = new java.util.ArrayList();
        var names = instance.freeNodeProperties;
        if (names != null) {
            names = (typeof names == 'string') ? [names] : names;
            for (var i = 0; i < names.length; i++) {
                res.add(String(names[i]));
            }
        }
        return res;
    }
};
})()
