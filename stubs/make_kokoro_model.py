"""Stand-in for the Kokoro model, voice and vocabulary, which can't be had here (python3-onnx).

model.onnx has Kokoro's inputs and output; each id becomes a 0.1 s tone pitched by the id, as loud
as the style. voice.bin holds style rows [510, 1, 256]; config.json maps espeak-ng's IPA to ids.
"""
import json, os, sys
import numpy as np
from onnx import TensorProto as T, helper as h, numpy_helper, save

out = sys.argv[1]
os.makedirs(out, exist_ok=True)
chars = ';:,.!?—…"“” abcdefghijklmnopqrstuvwxyzɐɑɒæɔəɚɛɜɡɪɹɾʃʊʌʒʔðŋθᵻˈˌː\u0329'  # u0329: syllabic
json.dump({"vocab": {c: i + 1 for i, c in enumerate(chars)}}, open(f"{out}/config.json", "w", encoding="utf-8"))
np.repeat(np.linspace(0.2, 0.4, 510, dtype=np.float32)[:, None, None], 256, axis=2).tofile(f"{out}/voice.bin")

consts = {"ramp": (2 * np.pi * np.arange(2400) / 24000).astype(np.float32).reshape(1, 1, -1),
          "step": np.array(20, np.float32), "base": np.array(200, np.float32),
          "axis": np.array([2], np.int64), "flat": np.array([1, -1], np.int64)}
nodes = [h.make_node("Cast", ["input_ids"], ["ids"], to=T.FLOAT),
         h.make_node("Mul", ["ids", "step"], ["hz0"]), h.make_node("Add", ["hz0", "base"], ["hz"]),
         h.make_node("Unsqueeze", ["hz", "axis"], ["hz3"]), h.make_node("Mul", ["hz3", "ramp"], ["ph0"]),
         h.make_node("Mul", ["ph0", "speed"], ["ph"]), h.make_node("Sin", ["ph"], ["tone"]),
         h.make_node("ReduceMean", ["style"], ["loud"], axes=[1], keepdims=1),
         h.make_node("Mul", ["tone", "loud"], ["wave"]), h.make_node("Reshape", ["wave", "flat"], ["waveform"])]
graph = h.make_graph(nodes, "kokoro_stand_in", [
    h.make_tensor_value_info("input_ids", T.INT64, [1, "T"]), h.make_tensor_value_info("style", T.FLOAT, [1, 256]),
    h.make_tensor_value_info("speed", T.FLOAT, [1])], [h.make_tensor_value_info("waveform", T.FLOAT, [1, "N"])],
    [numpy_helper.from_array(v, k) for k, v in consts.items()])
model = h.make_model(graph, opset_imports=[h.make_opsetid("", 13)])
model.ir_version = 8
save(model, f"{out}/model.onnx")
