#!/usr/bin/python3
"""Small stand-in ONNX models for DropletContactDetector (Debian python3-onnx, opset 13): usage make_models.py OUT_DIR
(writes droplet_stage1.onnx and droplet_refiner.onnx; input "image", outputs read by position).
Dark: d = sigmoid((90 - mean over channels) / 4) on 0..255 pixels. A left contact point is a left edge of the
dark drop (d here, not one pixel to the left) with dark base line at its lower left (K left, C below) and dark
drop at its upper right (K right, C above: not the flat top); the right one is its mirror. Each point is the
centroid of its score (plus a tiny uniform weight: the centre when there is none)."""
import sys, os
import numpy as np
from onnx import TensorProto as T, checker, helper as h, numpy_helper as nh, save

C, K, M = 2, 12, 13  # rows below the edge, columns beside it, edge padding

def const(name, a, dtype=np.float32):
    return h.make_node("Constant", [], [name], value=nh.from_array(np.asarray(a, dtype), name))

def shifted(n, dx, dy, hw):  # out[y, x] = d[y + dy, x + dx], edges repeated
    hh, ww = hw
    return [const(f"{n}s", [M + dy, M + dx], np.int64), const(f"{n}e", [M + dy + hh, M + dx + ww], np.int64),
            h.make_node("Slice", ["dp", f"{n}s", f"{n}e", "hw"], [n])]

def scores(x, hw, sides):  # [N,3,H,W] -> one [N,1,H,W] score map per side (1 left, -1 right)
    nodes = [const("c90", [90.0]), const("c4", [0.25]), const("one", [1.0]), const("hw", [2, 3], np.int64),
             const("pads", [0, 0, M, M, 0, 0, M, M], np.int64),
             h.make_node("ReduceMean", [x], ["m"], axes=[1], keepdims=1),
             h.make_node("Sub", ["c90", "m"], ["dm"]), h.make_node("Mul", ["dm", "c4"], ["dz"]),
             h.make_node("Sigmoid", ["dz"], ["d"]),
             h.make_node("Pad", ["d", "pads"], ["dp"], mode="edge")]
    for s, side in enumerate(sides):
        nodes += (shifted(f"o{s}", -side, 0, hw) + shifted(f"b{s}", -side * K, C, hw)
                  + shifted(f"t{s}", side * K, -C, hw)) + [
            h.make_node("Sub", ["one", f"o{s}"], [f"l{s}"]),          # light beside the edge
            h.make_node("Mul", ["d", f"l{s}"], [f"e{s}"]),
            h.make_node("Mul", [f"e{s}", f"b{s}"], [f"f{s}"]),        # base line below, outside
            h.make_node("Mul", [f"f{s}", f"t{s}"], [f"q{s}"]),        # drop above, inside
            h.make_node("Mul", [f"q{s}", f"q{s}"], [f"score{s}"])]
    return nodes

def centroid(w, hw, axes, out, axis):  # sum(w*xs)/sum(w), sum(w*ys)/sum(w) -> concat on axis
    hh, ww = hw
    return [const("xs", np.arange(ww).reshape(1, 1, 1, ww)), const("ys", np.arange(hh).reshape(1, 1, hh, 1)),
            const("eps", [1e-8]), const("ax", axes, np.int64), const("ua", [axis], np.int64),
            h.make_node("Add", [w, "eps"], ["w"]),
            h.make_node("ReduceSum", ["w", "ax"], ["s"], keepdims=0),
            h.make_node("Mul", ["w", "xs"], ["wx"]), h.make_node("ReduceSum", ["wx", "ax"], ["sx"], keepdims=0),
            h.make_node("Mul", ["w", "ys"], ["wy"]), h.make_node("ReduceSum", ["wy", "ax"], ["sy"], keepdims=0),
            h.make_node("Div", ["sx", "s"], ["cx"]), h.make_node("Div", ["sy", "s"], ["cy"]),
            h.make_node("Unsqueeze", ["cx", "ua"], ["ux"]), h.make_node("Unsqueeze", ["cy", "ua"], ["uy"]),
            h.make_node("Concat", ["ux", "uy"], [out], axis=axis)]

def model(name, nodes, inp, outs, path):
    g = h.make_graph(nodes, name, [h.make_tensor_value_info("image", T.FLOAT, inp)],
                     [h.make_tensor_value_info(n, T.FLOAT, s) for n, s in outs])
    m = h.make_model(g, producer_name="make_models", opset_imports=[h.make_opsetid("", 13)])
    m.ir_version = 7  # opset 13 <-> IR 7: loadable by any onnxruntime >= 1.6
    checker.check_model(m, full_check=True)
    save(m, path)
    print(path, os.path.getsize(path), "bytes")

out = sys.argv[1] if len(sys.argv) > 1 else "."
os.makedirs(out, exist_ok=True)

# stage1: [1,3,512,512] -> points [1,2,2] (left, right) + heatmaps [1,2,128,128] (logits of the pooled scores)
S, P = 512, 128
model("stage1", scores("image", (S, S), (1, -1)) + [
    h.make_node("Concat", ["score0", "score1"], ["sc"], axis=1),  # [1,2,512,512]
] + centroid("sc", (S, S), [2, 3], "centroids", 2) + [
    h.make_node("MaxPool", ["sc"], ["pool"], kernel_shape=[4, 4], strides=[4, 4]),
    const("k", [60.0]),
    h.make_node("Mul", ["pool", "k"], ["heatmaps"]),  # a clear point: one sharp peak; none: flat
], [1, 3, S, S], [("centroids", [1, 2, 2]), ("heatmaps", [1, 2, P, P])], f"{out}/droplet_stage1.onnx")

# refiner: [2,3,192,192] -> [2,2] left point per crop (the right crop comes mirrored)
R = 192
model("refiner", scores("image", (R, R), (1,)) + centroid("score0", (R, R), [1, 2, 3], "centroids", 1),
      [2, 3, R, R], [("centroids", [2, 2])], f"{out}/droplet_refiner.onnx")
