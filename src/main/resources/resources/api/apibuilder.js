/*
 * API builder page: edits the API definition held in window.CustomBuilder.json.
 * Left column: the API settings form and the added API elements; right column: the palette.
 */
(function () {
    "use strict";

    var CB = window.CustomBuilder || {};
    var json = parse(CB.json, {});
    json.properties = json.properties || {};
    json.elements = json.elements || [];
    var config = parse(CB.config, {}).builder || {};
    var propertyOptions = parse(CB.propertyOptions, []) || [];
    var palette = [];
    var invalid = {};
    var ui = {};

    function parse(value, def) {
        if (value === undefined || value === null || value === "") {
            return def;
        }
        if (typeof value !== "string") {
            return value;
        }
        try {
            return JSON.parse(value);
        } catch (e) {
            return def;
        }
    }

    function msg(key, def) {
        return config[key] || def;
    }

    /** Creates an element with attributes (properties of the DOM node) and children (nodes or text). */
    function el(tag, attrs, children) {
        var node = document.createElement(tag);
        var name;
        for (name in (attrs || {})) {
            if (name === "className" || name === "textContent" || name === "value" || name === "checked"
                    || name === "readOnly" || name === "disabled" || name === "type" || name.indexOf("on") === 0) {
                node[name] = attrs[name];
            } else {
                node.setAttribute(name, attrs[name]);
            }
        }
        (children || []).forEach(function (child) {
            if (child !== null && child !== undefined) {
                node.appendChild(typeof child === "string" ? document.createTextNode(child) : child);
            }
        });
        return node;
    }

    function status(text, isError) {
        ui.status.textContent = text;
        ui.status.className = "cb-status" + (isError ? " cb-error" : "");
    }

    /* ---------- API settings ---------- */

    function renderField(prop) {
        var props = json.properties;
        var name = prop.name;
        var value = props[name];
        var id = "cb-prop-" + name;
        var input;
        if (prop.type === "checkbox") {
            input = el("input", {type: "checkbox", id: id, checked: value === "true", onchange: function () {
                props[name] = this.checked ? "true" : "";
            }});
        } else if (prop.type === "textarea") {
            input = el("textarea", {id: id, rows: 3, value: value === undefined ? "" : String(value), oninput: function () {
                props[name] = this.value;
            }});
        } else if (prop.type === "json") {
            var text = (value === undefined || value === null || value === "") ? "" :
                    (typeof value === "string" ? value : JSON.stringify(value, null, 2));
            input = el("textarea", {id: id, rows: 6, className: "cb-json", value: text, oninput: function () {
                var t = this.value.trim();
                try {
                    props[name] = t === "" ? "" : JSON.parse(t);
                    delete invalid[name];
                    this.classList.remove("cb-invalid");
                } catch (e) {
                    invalid[name] = e.message;
                    this.classList.add("cb-invalid");
                }
            }});
        } else {
            input = el("input", {type: "text", id: id, value: value === undefined || value === null ? "" : String(value),
                readOnly: prop.type === "readonly", oninput: function () {
                    props[name] = this.value;
                }});
        }
        return el("div", {className: "cb-field cb-field-" + prop.type}, [
            el("label", {"for": id, textContent: prop.label || name}),
            input,
            prop.description ? el("div", {className: "cb-desc", textContent: prop.description}) : null
        ]);
    }

    function renderSettings() {
        var box = el("section", {className: "cb-panel"}, [el("h2", {textContent: msg("settingsTitle", "API settings")})]);
        propertyOptions.forEach(function (page) {
            var set = el("fieldset", {}, [page.title ? el("legend", {textContent: page.title}) : null]);
            (page.properties || []).forEach(function (prop) {
                set.appendChild(renderField(prop));
            });
            box.appendChild(set);
        });
        return box;
    }

    /* ---------- elements ---------- */

    function paletteEntry(className) {
        for (var i = 0; i < palette.length; i++) {
            if (palette[i].className === className) {
                return palette[i];
            }
        }
        return null;
    }

    function hasElement(className) {
        return json.elements.some(function (e) { return e.className === className; });
    }

    function renderElement(element, index) {
        var entry = paletteEntry(element.className);
        var props = element.properties = element.properties || {};
        var enabled = typeof props.operations === "string" ? props.operations.split(";") : null;
        var ops = el("div", {className: "cb-ops"});
        ((entry && entry.operations) || []).forEach(function (op) {
            var box = el("input", {type: "checkbox", value: op.value,
                checked: enabled === null || enabled.indexOf(op.value) !== -1,
                onchange: function () {
                    var keys = [];
                    ops.querySelectorAll("input[type=checkbox]").forEach(function (c) {
                        if (c.checked) {
                            keys.push(c.value);
                        }
                    });
                    props.operations = keys.join(";");
                }});
            ops.appendChild(el("label", {className: "cb-op", title: op.value}, [box, " " + (op.label || op.value),
                el("code", {textContent: op.value})]));
        });
        return el("div", {className: "cb-element"}, [
            el("div", {className: "cb-element-head"}, [
                el("strong", {textContent: entry ? entry.label : element.className}),
                entry && entry.tag ? el("span", {className: "cb-tag", textContent: "/" + entry.tag}) : null,
                el("button", {type: "button", className: "cb-remove", textContent: msg("removeLabel", "Remove"),
                    onclick: function () {
                        json.elements.splice(index, 1);
                        renderElements();
                        renderPalette();
                    }})
            ]),
            entry ? null : el("div", {className: "cb-desc", textContent: element.className}),
            ops
        ]);
    }

    function renderElements() {
        ui.elements.innerHTML = "";
        if (json.elements.length === 0) {
            ui.elements.appendChild(el("p", {className: "cb-desc", textContent: msg("noElements", "No API plug-in added yet.")}));
        }
        json.elements.forEach(function (element, i) {
            ui.elements.appendChild(renderElement(element, i));
        });
    }

    /* ---------- palette ---------- */

    function addElement(entry) {
        if (hasElement(entry.className)) {
            return;
        }
        var props = {};
        var defaults = parse(entry.defaultProperties, {}) || {};
        for (var k in defaults) {
            props[k] = defaults[k];
        }
        props.operations = (entry.operations || []).map(function (op) { return op.value; }).join(";");
        json.elements.push({className: entry.className, properties: props});
        renderElements();
        renderPalette();
    }

    function renderPalette() {
        ui.palette.innerHTML = "";
        palette.forEach(function (entry) {
            ui.palette.appendChild(el("div", {className: "cb-palette-item"}, [
                el("div", {}, [
                    el("strong", {textContent: entry.label || entry.className}),
                    entry.tag ? el("span", {className: "cb-tag", textContent: "/" + entry.tag}) : null,
                    el("div", {className: "cb-desc", textContent: (entry.operations || []).length + " operation(s)"})
                ]),
                el("button", {type: "button", textContent: msg("addLabel", "Add"), disabled: hasElement(entry.className),
                    onclick: function () { addElement(entry); }})
            ]));
        });
    }

    function loadPalette() {
        ui.palette.textContent = "...";
        fetch(CB.paletteUrl, {credentials: "include", headers: {"Accept": "application/json"}})
            .then(function (r) {
                if (!r.ok) {
                    throw new Error(r.status + " " + r.statusText);
                }
                return r.json();
            })
            .then(function (data) {
                palette = data || [];
                renderPalette();
                renderElements();
            })
            .catch(function (e) {
                ui.palette.textContent = "";
                ui.palette.appendChild(el("p", {className: "cb-error", textContent: "Palette: " + e.message}));
            });
    }

    /* ---------- save and preview ---------- */

    function save() {
        var names = Object.keys(invalid);
        if (names.length > 0) {
            status(msg("invalidJson", "Invalid JSON") + ": " + names.join(", "), true);
            return;
        }
        status("...");
        fetch(CB.saveUrl, {method: "POST", credentials: "include",
            headers: {"Content-Type": "application/x-www-form-urlencoded; charset=UTF-8"},
            body: "json=" + encodeURIComponent(JSON.stringify(json))})
            .then(function (r) {
                return r.text().then(function (text) {
                    var answer = parse(text, null);
                    if (!r.ok || !answer || answer.success !== true) {
                        throw new Error((answer && (answer.message || answer.error)) || (r.status + " " + r.statusText));
                    }
                    status(msg("savedMessage", "Saved"));
                });
            })
            .catch(function (e) {
                status(e.message, true);
            });
    }

    function preview() {
        var form = el("form", {method: "POST", action: CB.previewUrl, target: "_blank"}, [
            el("input", {type: "hidden", name: "json", value: JSON.stringify(json)})
        ]);
        document.body.appendChild(form);
        form.submit();
        document.body.removeChild(form);
    }

    /* ---------- page ---------- */

    function init() {
        var root = document.getElementById("cbuilder");
        if (!root) {
            return;
        }
        ui.status = el("span", {className: "cb-status"});
        ui.elements = el("div", {className: "cb-elements"});
        ui.palette = el("div", {className: "cb-palette"});
        root.innerHTML = "";
        root.appendChild(el("header", {className: "cb-header"}, [
            el("h1", {textContent: msg("label", "API Builder") + " - " + (json.properties.name || "") + " (" + (CB.id || json.properties.id || "") + ")"}),
            el("button", {type: "button", className: "cb-primary", textContent: msg("saveLabel", "Save"), onclick: save}),
            el("button", {type: "button", textContent: msg("previewLabel", "Preview"), onclick: preview}),
            ui.status
        ]));
        root.appendChild(el("div", {className: "cb-columns"}, [
            el("div", {className: "cb-main"}, [
                renderSettings(),
                el("section", {className: "cb-panel"}, [el("h2", {textContent: msg("elementsTitle", "API elements")}), ui.elements])
            ]),
            el("aside", {className: "cb-panel cb-side"}, [el("h2", {textContent: msg("paletteTitle", "API plug-ins")}), ui.palette])
        ]));
        renderElements();
        loadPalette();
    }

    if (document.readyState === "loading") {
        document.addEventListener("DOMContentLoaded", init);
    } else {
        init();
    }
})();
