# STAND-IN for the pack tool shader_seed.py (pack/tools.zip), which cannot be had. It holds no code: the
# packer stand-in (stubs/native/nxpack.c) runs a script that is here by its file name, in C.
