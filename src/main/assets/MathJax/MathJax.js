/* Minimal stand-in for MathJax (no typesetting library is bundled). It defines the few calls the
   app's pages make, so they run without errors and formulas stay as written. */
(function () {
    if (window.MathJax && window.MathJax.Hub) { return; }
    function noop() { }
    window.MathJax = {
        Hub: {
            Config: noop,
            Configured: noop,
            Typeset: noop,
            Register: { StartupHook: noop, MessageHook: noop },
            Queue: function () {
                for (var i = 0; i < arguments.length; i++) {
                    if (typeof arguments[i] === 'function') { arguments[i](); }
                }
            }
        }
    };
})();
