// Build step, not a host: writes the English Quran (Saheeh International, from the npm package
// quran-json) as DIR/quran_en/quran_en.json, an array of 114 surahs with ayahs[].text, the shape
// Quran.enLoad reads from the app's assets. Usage: node quran-en.js DIR
'use strict';
const fs = require('fs');
const path = require('path');
const en = require('quran-json/dist/quran_en.json');
const dir = path.join(process.argv[2] || '.', 'quran_en');
fs.mkdirSync(dir, { recursive: true });
const surahs = en.map((s) => ({ number: s.id, englishName: s.transliteration, ayahs: s.verses.map((v) => ({ text: v.translation })) }));
fs.writeFileSync(path.join(dir, 'quran_en.json'), JSON.stringify(surahs));
