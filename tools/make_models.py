#!/usr/bin/python3
"""Small stand-in ONNX models for DropletContactDetector (Debian python3-onnx, opset 13): usage make_models.py OUT_DIR
(writes droplet_stage1.onnx and droplet_refiner.onnx; input "image", outputs read by position).
Dark mass: w = relu(128 - mean over channels) on 0..255 pixels; centroid = sum(w*xy)/sum(w), in pixels."""
import sys, os
import numpy as np
from onnx import TensorProto as T, checker, helper as h, numpy_helper as nh, save

def const(name, a, dtype=np.float32):
    return h.make_node("Constant", [], [name], value=nh.from_array(np.asarray(a, dtype), name))

def dark(x, out):  # [N,3,H,W] -> [N,1,H,W]
    return [const("c128", [128.0]),
            h.make_node("ReduceMean", [x], ["m"], axes=[1], keepdims=1),
            h.make_node("Sub", ["c128", "m"], ["d"]),
            h.make_node("Relu", ["d"], [out])]

def centroid(w, xs, ys, axes, out, axis):  # sum(w*xs)/sum(w), sum(w*ys)/sum(w) -> concat on axis
    return [const("ax", axes, np.int64), const("eps", [1e-6]), const("ua", [axis], np.int64),
            h.make_node("ReduceSum", [w, "ax"], ["s0"], keepdims=0),
            h.make_node("Add", ["s0", "eps"], ["s"]),
            h.make_node("Mul", [w, xs], ["wx"]), h.make_node("ReduceSum", ["wx", "ax"], ["sx"], keepdims=0),
            h.make_node("Mul", [w, ys], ["wy"]), h.make_node("ReduceSum", ["wy", "ax"], ["sy"], keepdims=0),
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

# stage1: [1,3,512,512] -> centroids [1,2,2] (left half, right half) + heatmaps [1,2,128,128]
S, P = 512, 128
model("stage1", dark("image", "w") + [
    # [1,1,512,512] -> [1,512,2,256] -> [1,2,512,256]: one plane per half
    const("hs", [1, S, 2, S // 2], np.int64),
    h.make_node("Reshape", ["w", "hs"], ["wr"]),
    h.make_node("Transpose", ["wr"], ["wh"], perm=[0, 2, 1, 3]),
    const("xs", (np.arange(2)[:, None] * (S // 2) + np.arange(S // 2)).reshape(1, 2, 1, S // 2)),
    const("ys", np.arange(S).reshape(1, 1, S, 1)),
] + centroid("wh", "xs", "ys", [2, 3], "centroids", 2) + [
    h.make_node("AveragePool", ["w"], ["pool"], kernel_shape=[4, 4], strides=[4, 4]),  # [1,1,128,128]
    const("mask", (np.arange(P)[None, :] // (P // 2) == np.arange(2)[:, None]).reshape(1, 2, 1, P)),
    h.make_node("Mul", ["pool", "mask"], ["hm"]),  # [1,2,128,128], channel k = half k
    const("k", [0.1]), const("b", [-5.0]),
    h.make_node("Mul", ["hm", "k"], ["hk"]),
    h.make_node("Add", ["hk", "b"], ["heatmaps"]),  # logits: sigmoid(-5)=0.007 where no dark mass
], [1, 3, S, S], [("centroids", [1, 2, 2]), ("heatmaps", [1, 2, P, P])], f"{out}/droplet_stage1.onnx")

# refiner: [2,3,192,192] -> [2,2] centroid per crop
R = 192
model("refiner", dark("image", "w") + [
    const("xs", np.arange(R).reshape(1, 1, 1, R)),
    const("ys", np.arange(R).reshape(1, 1, R, 1)),
] + centroid("w", "xs", "ys", [1, 2, 3], "centroids", 1),
    [2, 3, R, R], [("centroids", [2, 2])], f"{out}/droplet_refiner.onnx")
