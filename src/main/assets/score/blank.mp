{
 "format": "v2",
 "width": 64,
 "height": 19,
 "n_grid_pb": 8,
 "page_width": 64,
 "template_id": "",
 "platform": "android",
 "scale": 0,
 "tempo": 400,
 "instrument_list": [
  "piano",
  "flute",
  "violin",
  "guit",
  "basse",
  "marimba",
  "trumpet",
  "jazzrock"
 ],
 "note_list": ""
}
