const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

test('the page shows the file that MainActivity sends and holds the back key while shown', () => {
    const html = fs.readFileSync(__dirname + '/../../main/assets/public/index.html', 'utf8');
    const el = {}, backStay = [];
    const page = vm.createContext({
        atob,
        document: { getElementById: id => (el[id] ??= {}) },
        AndroidBack: { setBackStay: stay => backStay.push(stay) },
    });
    page.window = page;
    vm.runInContext(html.match(/<script>([\s\S]*)<\/script>/)[1], page);
    assert.strictEqual(page.__openSharedReady, true);

    vm.runInContext('window.__sharedName="gear.stp";window.__sharedChunks=[];'
        + 'window.__sharedChunks.push("SVNPLTEwMzAz");window.__sharedChunks.push("LTIxOwo=");'
        + 'window.__assembleShared();', page);
    assert.deepStrictEqual([el.name.textContent, el.size.textContent], ['gear.stp', '14 字节']);
    assert.deepStrictEqual([el.file.hidden, el.empty.hidden, backStay], [false, true, [true]]);

    vm.runInContext('window.__doBack();', page);
    assert.deepStrictEqual([el.file.hidden, el.empty.hidden, backStay], [true, false, [true, false]]);
});
